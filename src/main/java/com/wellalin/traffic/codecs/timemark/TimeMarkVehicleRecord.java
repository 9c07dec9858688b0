/*
 * Holds one per-vehicle line as read, in the file's imperial units, and converts it to a metric
 * Vehicle.
 */
package com.wellalin.traffic.codecs.timemark;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

/**
 * One vehicle of a TimeMark per-vehicle log: time, channel (from its direction), speed in mph,
 * class, and axle spacings in feet.
 */
public class TimeMarkVehicleRecord {
	public long time;
	public int channel;
	public double speedMph;
	public int vclass;
	public double[] axleSpacingsFeet = new double[0];

	/** The vehicle in metric units: one axle per spacing plus the front axle. */
	public Vehicle toVehicle() {
		Vehicle v = new Vehicle(time, channel);
		v.setSpeed(speedMph * RawFmtUtils.KPH_PER_MPH);
		v.setVehicleClass(vclass);
		// The front axle comes first, so spacings of 10 and 4 ft give three axles, with the two
		// spacings converted by METRES_PER_FOOT.
		v.addAxle(0, 0);
		for (double feet : axleSpacingsFeet) v.addAxle(feet * RawFmtUtils.METRES_PER_FOOT, 0);
		return v;
	}
}
