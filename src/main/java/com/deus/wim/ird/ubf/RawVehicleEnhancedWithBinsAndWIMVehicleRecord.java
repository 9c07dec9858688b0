/*
 * Extends the enhanced vehicle so that its payload reads the axles first and then both bins. The
 * trailing weigh-in-motion bytes stay unread in the buffer.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/**
 * An enhanced raw vehicle with its bins (u8 axles, u8 speed bin, u8 length bin after the length),
 * followed by the weigh-in-motion record of the vehicle, which is not read.
 */
public class RawVehicleEnhancedWithBinsAndWIMVehicleRecord extends RawVehicleEnhanced {

	RawVehicleEnhancedWithBinsAndWIMVehicleRecord(ByteBuffer b) {
		super(b);
	}

	@Override
	void readFields(ByteBuffer b) {
		// The axles come before the bins, so the superclass read must run first.
		super.readFields(b);
		readBins(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.ENHANCED_RAW_VEHICLE_WITH_BINS_AND_WIM_VEHICLE_RECORD;
	}
}
