/*
 * Holds what LogiroadTextDecoder reads; its fields are set there, and once loadFile returns, tmd
 * is non-null with at least one period.
 */
package com.wellalin.traffic.codecs.logiroad;

import com.wellalin.traffic.processor.TurningMovementData;

import java.util.ArrayList;
import java.util.List;

/**
 * A Logiroad turning movement count: the site, the categories counted and the counts.
 */
public class LogiroadTxtFileData {
	String stationID;
	final List<LogiroadClassificationSystem> classes = new ArrayList<LogiroadClassificationSystem>();
	public TurningMovementData tmd;

	public String getStationID() {
		return stationID;
	}

	/** The categories in the order the count arrays hold them. */
	public List<LogiroadClassificationSystem> getClasses() {
		return classes;
	}

	/** The start of the first period. */
	public long getDate() {
		// Relies on the period list not being empty; on an empty list get(0) throws.
		return tmd.getAllTimePeriods().get(0).getTime();
	}
}
