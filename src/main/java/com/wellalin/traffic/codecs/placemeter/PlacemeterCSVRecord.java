/*
 * Holds one parsed Placemeter period: its millisecond bounds and its per-metric counts.
 */
package com.wellalin.traffic.codecs.placemeter;

/**
 * One line of a Placemeter CSV file: one period and, per metric of the measurement point, the
 * counts of all vehicles, bikes and pedestrians.
 */
public class PlacemeterCSVRecord {
	public static class Counts {
		public int all, bike, peds;
	}

	/**
	 * Millisecond times; the decoder sets them either local or shifted to UTC.
	 */
	public long Time_period_start, Time_period_end;
	/** counts[m] are the counts of metric m, in header order. */
	public Counts[] counts;
}
