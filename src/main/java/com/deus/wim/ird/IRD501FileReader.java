/*
 * Fixes the base reader's format number to 501.
 */
package com.deus.wim.ird;

/** Reads iSINC files of format 501: vehicles without air temperature. */
public class IRD501FileReader extends IRD50XFileReader {

	public IRD501FileReader() {
		super(501);
	}
}
