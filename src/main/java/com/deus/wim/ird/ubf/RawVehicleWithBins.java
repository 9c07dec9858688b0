/*
 * Raw vehicle record of type 34 whose readFields reads both bins through readBins but keeps only
 * the length bin; its axles stay 0.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/** A raw vehicle with the bins it was counted in: u8 speed bin and u8 length bin after the length. */
public class RawVehicleWithBins extends RawVehicle {

	RawVehicleWithBins(ByteBuffer b) {
		super(b);
	}

	@Override
	void readFields(ByteBuffer b) {
		readBins(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.RAW_VEHICLE_WITHBINS;
	}
}
