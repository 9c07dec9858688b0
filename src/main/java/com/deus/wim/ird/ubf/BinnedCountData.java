/*
 * Tally record of type 16 that only tags the shared tally layout with its record type.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/** Total counts of one interval, one bin per lane. */
public class BinnedCountData extends UniversalTallyRecord {

	BinnedCountData(ByteBuffer b) {
		super(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.COUNT_DATA;
	}
}
