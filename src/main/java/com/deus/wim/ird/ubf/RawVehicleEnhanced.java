/*
 * Adds the axle count to the raw vehicle by overriding readFields, which the RawVehicle
 * constructor calls right after the length.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/** A raw vehicle with its number of axles: u8 after the length. */
public class RawVehicleEnhanced extends RawVehicle {

	RawVehicleEnhanced(ByteBuffer b) {
		super(b);
	}

	@Override
	void readFields(ByteBuffer b) {
		axles = u8(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.ENHANCED_RAW_VEHICLE;
	}
}
