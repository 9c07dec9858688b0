package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/** Counts of one interval by length bin, per lane. */
public class BinnedLengthClassData extends UniversalTallyRecord {

	BinnedLengthClassData(ByteBuffer b) {
		super(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.BINNED_LENGTH_CLASS_DATA;
	}

	public int numberOfLengths() {
		return counts.length == 0 ? 0 : counts[0].length;
	}

	public int getLaneCount(int laneIndex, int lengthBin) {
		return counts[laneIndex][lengthBin];
	}
}
