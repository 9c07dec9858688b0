package com.wellalin.traffic;

/**
 * Progress of a long job. Aggregators are handed a MeterCounter for their part of it.
 */
public class WimnetProgressMeter {
	/** One part's count of the job's progress. */
	public static class MeterCounter {
	}
}
