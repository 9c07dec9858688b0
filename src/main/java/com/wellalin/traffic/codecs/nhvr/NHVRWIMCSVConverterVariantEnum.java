/*
 * Identifies an NHVR WIM export layout from the first line of the file; each constant carries the
 * exact header text it answers to.
 */
package com.wellalin.traffic.codecs.nhvr;

/**
 * The layouts of NHVR WIM database axle exports, each known by its header line. A row is one axle;
 * the rows of a vehicle follow each other.
 */
public enum NHVRWIMCSVConverterVariantEnum {
	/** Axle mass in tonnes, spacing to the axle before in metres (empty for the first axle). */
	stuart_bryant("SITE_ID,VEHICLE_ID,LANE,DIRECTION,DATE_TIME,SPEED_KMH,CLASS,AXLE_NO,AXLE_MASS_T,AXLE_SPACING_M");

	final String header;

	NHVRWIMCSVConverterVariantEnum(String header) {
		this.header = header;
	}

	/** The variant whose header is firstLine (ignoring case and surrounding spaces), or null. */
	public static NHVRWIMCSVConverterVariantEnum get(String firstLine) {
		for (NHVRWIMCSVConverterVariantEnum v : values()) {
			// The whole trimmed line must equal the header, so a line with an extra column matches
			// no variant and gives null.
			if (v.header.equalsIgnoreCase(firstLine.trim())) return v;
		}
		return null;
	}
}
