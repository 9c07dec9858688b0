/*
 * Parses the leading fields of a W card: the shared fields down to the second, then class, speed,
 * length and axle count.
 */
package com.deus.wim.fhwa;

import geocounts.traffic.formats.RawFmtUtils;

/**
 * Per-vehicle card, record type W: state 2-3, station 4-9, direction 10, lane 11, year 12-13,
 * month 14-15, day 16-17, hour 18-19, minute 20-21, second 22-23, vehicle class 24-25, speed in
 * mph 26-28, overall length in tenths of a metre 29-31, number of axles 32-33. Axle weights and
 * spacings may follow and are not read.
 */
public class FHWAC7Rec extends FHWACardRecord {
	public final int VehicleClass;
	public final int NumberOfAxles;
	public final double LengthM;
	private final int speedMph;

	FHWAC7Rec(String line) {
		// The station starts at column 4, and three time fields are read: hour in 18 to 19, minute
		// in 20 to 21, second in 22 to 23.
		super(line, 4, 3);
		VehicleClass = num(line, 24, 25);
		speedMph = num(line, 26, 28);
		// Tenths of a metre: 123 is 12.3 m.
		LengthM = num(line, 29, 31) / 10.0;
		NumberOfAxles = num(line, 32, 33);
	}

	public double Speed_KPH() {
		// The speed is kept in whole mph and converted on each call.
		return speedMph * RawFmtUtils.KPH_PER_MPH;
	}
}
