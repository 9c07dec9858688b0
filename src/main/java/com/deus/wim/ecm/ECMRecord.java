/*
 * Decodes one vehicle record from a MEM buffer into raw US customary fields, and converts them to
 * a metric Vehicle on demand. read consumes exactly 16 + 4n - 2 bytes for n of 1 or more axles,
 * and 16 bytes for none. ECMBinReader can therefore read records back to back without a length
 * field.
 */
package com.deus.wim.ecm;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

import java.nio.ByteBuffer;

/**
 * One vehicle record of an ECM MEM file, in US customary units (little-endian):
 * <pre>
 * u32 time, seconds since 1970 UTC; u16 milliseconds
 * u8 lane; u8 FHWA class; u16 speed (0.1 mph); u16 length (0.1 ft); u16 gross weight (10 lb)
 * u8 status (0 when the equipment found no fault); u8 number of axles n
 * n x u16 axle weight (10 lb); n-1 x u16 spacing to the axle before (0.1 ft)
 * </pre>
 */
public class ECMRecord {
	private static final double MPH = RawFmtUtils.KPH_PER_MPH, FOOT = RawFmtUtils.METRES_PER_FOOT, POUND = RawFmtUtils.KG_PER_POUND;

	private long time;
	private int channel, vehicleClass, status;
	private double speedMph, lengthFeet, weightPounds;
	private double[] axleWeightPounds, axleSpacingFeet;

	static ECMRecord read(ByteBuffer bb, ECMLaneConfiguration lanes) {
		ECMRecord r = new ECMRecord();
		// Java evaluates the left operand first, so the seconds are read before the milliseconds.
		// The masks read every field as unsigned.
		r.time = (bb.getInt() & 0xFFFFFFFFL) * 1000L + (bb.getShort() & 0xFFFF);
		r.channel = lanes.toChannel(bb.get() & 0xFF);
		r.vehicleClass = bb.get() & 0xFF;
		// Example: raw 553 is 55.3 mph; a raw weight of 3,000 is 30,000 lb.
		r.speedMph = (bb.getShort() & 0xFFFF) / 10.0;
		r.lengthFeet = (bb.getShort() & 0xFFFF) / 10.0;
		r.weightPounds = (bb.getShort() & 0xFFFF) * 10.0;
		r.status = bb.get() & 0xFF;
		int axles = bb.get() & 0xFF;
		r.axleWeightPounds = new double[axles];
		r.axleSpacingFeet = new double[axles];
		for (int i = 0; i < axles; i++) r.axleWeightPounds[i] = (bb.getShort() & 0xFFFF) * 10.0;
		// axleSpacingFeet[0] stays 0, since the first axle has no axle before it.
		for (int i = 1; i < axles; i++) r.axleSpacingFeet[i] = (bb.getShort() & 0xFFFF) / 10.0;
		return r;
	}

	/** The vehicle in metric units. */
	public Vehicle toVehicle() {
		Vehicle v = new Vehicle(time, channel);
		v.setVehicleClass(vehicleClass);
		v.setSpeed(speedMph * MPH);
		v.setLength(lengthFeet * FOOT);
		v.setGrossWeightKg(weightPounds * POUND);
		// The record's status byte passes to the Vehicle unchanged, through setQc.
		v.setQc(status);
		v.setNumberOfAxles(axleWeightPounds.length);
		for (int i = 0; i < axleWeightPounds.length; i++) v.addAxle(axleSpacingFeet[i] * FOOT, axleWeightPounds[i] * POUND);
		return v;
	}
}
