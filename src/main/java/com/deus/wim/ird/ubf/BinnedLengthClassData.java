/*
 * Tally record of type 18 read entirely by UniversalTallyRecord; numberOfLengths is the bins per
 * lane, so it is 0 when the record has no lanes.
 */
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
		return numberOfBins();
	}
}
