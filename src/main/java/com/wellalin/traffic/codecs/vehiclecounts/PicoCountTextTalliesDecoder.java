/*
 * Reads interval counts through PicoCountTextDecoder.load: a file is accepted only if it has a
 * Count column, and each row adds a tally stamped with the start of its interval.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import java.util.List;

/**
 * Reads the interval counts of a TrafficViewer Pro CSV export: the columns Date, Time (the start
 * of the interval) and Count. The header's Interval line gives the interval's length.
 */
public class PicoCountTextTalliesDecoder extends PicoCountTextDecoder {

	@Override
	String kindColumn() {
		return "Count";
	}

	@Override
	void readRecord(PicoCountFile file, List<String> columns, String[] fields, long time) {
		// The count must be an integer; anything else throws and stops the load.
		file.tallies.add(new PicoCountFile.PicoCountTally(time, Integer.parseInt(fields[columns.indexOf("Count")])));
	}
}
