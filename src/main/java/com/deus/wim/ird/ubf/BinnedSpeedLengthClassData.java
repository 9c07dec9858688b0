/*
 * Tally record of type 19 that reads one extra field, the length bin, before the shared counts.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/**
 * Counts of one interval by speed bin for the vehicles of one length bin, per lane. The u8 length
 * bin comes before the counts.
 */
public class BinnedSpeedLengthClassData extends UniversalTallyRecord {
	/**
	 * Set during the superclass constructor through readFields, so it must keep no initializer:
	 * one would run after super(b) and overwrite the value read.
	 */
	public int lengthBin;

	BinnedSpeedLengthClassData(ByteBuffer b) {
		super(b);
	}

	@Override
	void readFields(ByteBuffer b) {
		lengthBin = u8(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.BINNED_SPEED_BYLENGTH_CLASS_DATA;
	}

	/**
	 * laneIndex is the lane's position in the record, from 0, not a lane number.
	 */
	public int getCount(int laneIndex, int speedBin) {
		return getLaneCount(laneIndex, speedBin);
	}
}
