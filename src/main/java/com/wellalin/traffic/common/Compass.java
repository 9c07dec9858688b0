/*
 * Maps direction text to compass points whose ordinal is the channel direction code, so the order
 * of the constants must not change.
 */
package com.wellalin.traffic.common;

/**
 * Compass points, coded as GEOCOUNTS channel directions: 1 to 8 clockwise from north, 0 unknown.
 */
public enum Compass {
	UNKNOWN, N, NE, E, SE, S, SW, W, NW;

	public int code() {
		return ordinal();
	}

	/**
	 * Reads a direction such as "N", "ne", "North", "NB", "Northbound" or "South East"; anything
	 * else gives UNKNOWN.
	 */
	public static Compass fromString(String text) {
		if (text == null) return UNKNOWN;
		// Spaces, underscores and hyphens are removed first, then a trailing BOUND or B.
		// Northbound becomes NORTH, NB becomes N, and South East becomes SOUTHEAST.
		String t = text.trim().toUpperCase().replaceAll("[\\s_-]", "").replaceAll("(BOUND|B)$", "");
		// Full words are shortened after that, so SOUTHEAST becomes SE and matches its constant.
		t = t.replace("NORTH", "N").replace("SOUTH", "S").replace("EAST", "E").replace("WEST", "W");
		for (Compass c : values())
			if (c.name().equals(t)) return c;
		return UNKNOWN;
	}
}
