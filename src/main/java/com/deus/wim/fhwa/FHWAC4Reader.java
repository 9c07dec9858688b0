/*
 * Picks the card class from a line's first character. FHWAC7Reader overrides this method to check
 * for W cards before falling back to this one.
 */
package com.deus.wim.fhwa;

/**
 * Reads volume (3) and classification (C) cards.
 */
public class FHWAC4Reader {

	public enum TMG_Version {
		v_2001
	}

	/**
	 * The card on one line, or null when its record type is not one this reader knows. A known
	 * card with a field that is not a number throws.
	 */
	public FHWACardRecord toFHWACardRecord(String line, TMG_Version version) {
		// An empty line returns null, the same as an unknown type.
		if (line.isEmpty()) return null;
		switch (line.charAt(0)) {
			case '3':
				return new FHWAC3Rec(line);
			case 'C':
				return new FHWAC4Rec(line);
			default:
				return null;
		}
	}
}
