/*
 * Keeps one vehicle in the file's own units and converts it to a Vehicle only in toVehicle, using
 * the RawFmtUtils mph and foot factors.
 */
package com.wellalin.traffic.codecs.mhcorbin;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

/**
 * One vehicle of an HDM sequential file, in the file's units: speed in mph, length in feet, and the
 * advice code the counter gave the record.
 */
public class HDMSequentialDataRec {
	private final long time;
	public double speedMph, lengthFeet;
	public int adviceCode;

	public HDMSequentialDataRec(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	/** The vehicle on channel 1, in kph and metres, with the advice code as its quality code. */
	public Vehicle toVehicle() {
		// No lane is read from the file, so every vehicle goes on channel 1.
		Vehicle v = new Vehicle(time, 1);
		v.setSpeed(speedMph * RawFmtUtils.KPH_PER_MPH);
		v.setLength(lengthFeet * RawFmtUtils.METRES_PER_FOOT);
		v.setQc(adviceCode);
		return v;
	}
}
