/*
 * Decodes one activation from a timestamp-only file into an absolute time and a sensor indicator.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/**
 * One activation of a sensor, from a file that holds timestamps only. Payload: u32 milliseconds
 * from the from date, u8 sensor indicator.
 */
public class TimestampSensorActivation {
	/**
	 * Type byte of this record; it is not among the RecordType codes, so UniversalBinRecord.read
	 * returns null for it and this class reads it instead.
	 */
	public static final int CODE = 49;

	private final long time;
	public final int SensorIndicator;

	public TimestampSensorActivation(ByteBuffer b, long fromDate) {
		time = fromDate + UniversalBinRecord.u32(b);
		SensorIndicator = UniversalBinRecord.u8(b);
	}

	public long getTime() {
		return time;
	}
}
