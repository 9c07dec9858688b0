/*
 * Reads hose hits through PicoCountTextDecoder.load: a file is accepted only if it has a Sensor
 * column, and each row adds one hit.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import java.util.List;

/**
 * Reads the hose hits of a TrafficViewer Pro CSV export: the columns Date, Time and Sensor, the
 * sensor being A or B.
 */
public class PicoCountTextAxleHitsDecoder extends PicoCountTextDecoder {

	@Override
	String kindColumn() {
		return "Sensor";
	}

	@Override
	void readRecord(PicoCountFile file, List<String> columns, String[] fields, long time) {
		// Any sensor value other than A, in any case, counts as hose B.
		file.hits.add(new PicoCountFile.PicoCountHoseHit(time, fields[columns.indexOf("Sensor")].equalsIgnoreCase("A")));
	}
}
