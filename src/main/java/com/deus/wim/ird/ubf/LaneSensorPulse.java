/*
 * Decodes a sensor pulse record into an absolute time, a lane and an activation kind. Unlike
 * RawVehicle, which keeps its raw offset, the time here already includes the from date that
 * UniversalBinRecord.read passes in.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/**
 * One sensor pulse in a lane. Payload: u32 milliseconds from the from date, u8 lane number, u8
 * activation type (1 sensor on, 2 sensor off, 3 axle; anything else leaves it unknown).
 */
public class LaneSensorPulse extends UniversalBinRecord {

	/**
	 * The constant order is the code order, because code 1 maps to index 0.
	 */
	public enum ActivationType {
		sensorOn, sensorOff, axle
	}

	private final long time;
	private final int laneNumber;
	public final ActivationType typeOfActivation;

	LaneSensorPulse(ByteBuffer b, long fromDate) {
		time = fromDate + u32(b);
		laneNumber = u8(b);
		int type = u8(b);
		// Codes 1 to 3 index the enum after subtracting 1, so 2 gives sensorOff; 0 or anything
		// above 3 leaves the field null.
		typeOfActivation = (type >= 1 && type <= ActivationType.values().length) ? ActivationType.values()[type - 1] : null;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.LANE_SENSOR_PULSE;
	}

	public long getTime() {
		return time;
	}

	public int getLaneNumber() {
		return laneNumber;
	}
}
