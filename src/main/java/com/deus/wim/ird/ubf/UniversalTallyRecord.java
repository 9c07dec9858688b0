/*
 * Decodes the layout shared by all binned records: the interval header, then the subclass fields
 * through readFields, then a lanes-by-bins grid of unsigned counts. The interval number and
 * interval length give the start time relative to the from date.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/**
 * A binned record of one interval. Payload: u32 interval number counted from the from date, u16
 * interval length in minutes, the record's own fields, u8 lanes, u8 bins, then lanes x bins u16
 * counts, lane by lane.
 */
public abstract class UniversalTallyRecord extends UniversalBinRecord {
	final long intervalNumber;
	final int intervalMinutes;
	/** counts[lane index][bin] */
	final int[][] counts;

	UniversalTallyRecord(ByteBuffer b) {
		intervalNumber = u32(b);
		intervalMinutes = u16(b);
		// Subclass fields sit between the interval length and the lane count, so this call must
		// stay before those two counts are read.
		readFields(b);
		int lanes = u8(b);
		int bins = u8(b);
		counts = new int[lanes][bins];
		for (int l = 0; l < lanes; l++) {
			for (int bin = 0; bin < bins; bin++) {
				counts[l][bin] = u16(b);
			}
		}
	}

	/** Reads the fields a record type has before its counts. */
	void readFields(ByteBuffer b) {
	}

	/** The start of the interval, in the time base of fromDate. */
	long getStartTime(long fromDate) {
		// For example, interval 3 of 15 minutes starts 3 * 15 * 60000 = 2,700,000 ms after
		// fromDate; the long interval number keeps the product in long arithmetic.
		return fromDate + intervalNumber * intervalMinutes * 60000L;
	}

	/** The number of bins of each lane. */
	public int numberOfBins() {
		// All lanes share one bin count, so the first lane stands for all of them; with no lanes
		// the result is 0.
		return counts.length == 0 ? 0 : counts[0].length;
	}

	public int getLaneCount(int laneIndex, int bin) {
		return counts[laneIndex][bin];
	}

	public int getLaneTotal(int laneIndex) {
		int total = 0;
		for (int c : counts[laneIndex]) {
			total += c;
		}
		return total;
	}

	@Override
	public String toString() {
		return "interval " + intervalNumber + " of " + intervalMinutes + " min, " + java.util.Arrays.deepToString(counts);
	}
}
