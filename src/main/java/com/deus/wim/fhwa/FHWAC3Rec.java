/*
 * Parses a type 3 hourly volume card from its fixed columns into the shared card fields and 24
 * hourly counts.
 */
package com.deus.wim.fhwa;

/**
 * Hourly traffic volume card, record type 3: state 2-3, functional class 4-5, station 6-11,
 * direction 12, lane 13, year 14-15, month 16-17, day 18-19, day of week 20, then 24 hourly
 * volumes of 5 digits in columns 21-140 (hour 0 in 21-25), restrictions in 141.
 */
public class FHWAC3Rec extends FHWACardRecord {
	private final int[] volumes = new int[24];

	FHWAC3Rec(String line) {
		// The station starts at column 6 and no time fields are read, so the card's time is hour 0
		// of its day.
		super(line, 6, 0);
		for (int h = 0; h < 24; h++) {
			// Hour h is in columns 21+5h to 25+5h, so hour 23 is in columns 136 to 140.
			volumes[h] = num(line, 21 + 5 * h, 25 + 5 * h);
		}
	}

	public int getVolume(int hour) {
		return volumes[hour];
	}
}
