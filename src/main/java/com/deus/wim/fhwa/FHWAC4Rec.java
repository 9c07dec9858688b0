/*
 * Parses a C card into the shared fields with the hour, the total volume, and as many class counts
 * as the line has filled fields.
 */
package com.deus.wim.fhwa;

import java.util.ArrayList;
import java.util.List;

/**
 * Vehicle classification card, record type C: state 2-3, station 4-9, direction 10, lane 11,
 * year 12-13, month 14-15, day 16-17, hour 18-19, total volume 20-24, then 5-digit counts for
 * class 1 (25-29), class 2 (30-34) and on, up to the first blank field or the end of the line
 * (13 classes in the scheme, 15 where classes 14 and 15 are used).
 */
public class FHWAC4Rec extends FHWACardRecord {
	private final int total;
	private final List<Integer> classCounts = new ArrayList<>();

	FHWAC4Rec(String line) {
		// The station starts at column 4 and one time field is read, so the hour is in columns 18
		// to 19 and minute and second are 0.
		super(line, 4, 1);
		total = num(line, 20, 24);
		// Reads 5-column fields from column 25 while a whole field fits. With 13 classes the last
		// field is columns 85 to 89, and with 15 it is columns 95 to 99. A blank field ends the
		// list even if counts follow it.
		for (int c = 25; c + 4 <= line.length() && !col(line, c, c + 4).isBlank(); c += 5) {
			classCounts.add(num(line, c, c + 4));
		}
	}

	public int getVehCount() {
		return total;
	}

	public int numberOfClasses() {
		return classCounts.size();
	}

	/** classId is 1-based. */
	public int getClassCount(int classId) {
		// A classId above numberOfClasses, or below 1, throws IndexOutOfBoundsException.
		return classCounts.get(classId - 1);
	}
}
