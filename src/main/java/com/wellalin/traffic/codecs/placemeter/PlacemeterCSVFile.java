/*
 * Holds a decoded Placemeter export: the metric names from the header and the period records in
 * file order, with helpers that read period length and overall span from the first and last
 * records.
 */
package com.wellalin.traffic.codecs.placemeter;

import java.util.ArrayList;
import java.util.List;

/**
 * A Placemeter CSV file: the header, naming the measurement point's metrics, and one record per
 * period.
 */
public class PlacemeterCSVFile {
	/** The counting lines of the camera, by the names the header gives them. */
	public static class MeasurementPoint {
		/**
		 * The list index of a name is the index of that metric's Counts in each record.
		 */
		public final List<String> metricNames = new ArrayList<String>();

		public int metrics() {
			return metricNames.size();
		}
	}

	public static class Header {
		public final MeasurementPoint measurementPoint = new MeasurementPoint();
	}

	public final Header header = new Header();
	public final List<PlacemeterCSVRecord> body = new ArrayList<PlacemeterCSVRecord>();

	/** The length of a period, from the first record. */
	public int periodMinutes() {
		// Assumes at least one record, because an empty body throws here; every period is taken to
		// be as long as the first.
		PlacemeterCSVRecord first = body.get(0);
		// A 900000 ms period gives 15; any leftover seconds are cut off by integer division.
		return (int) ((first.Time_period_end - first.Time_period_start) / 60000L);
	}

	/** The first record's start and the last record's end. */
	public long[] getFirstLastTime() {
		// Relies on the records being in time order, as they are read from the file.
		return new long[] { body.get(0).Time_period_start, body.get(body.size() - 1).Time_period_end };
	}
}
