/*
 * Tally record of type 17 whose payload is read entirely by UniversalTallyRecord; this class only
 * tags it with its record type.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/** Counts of one interval by speed bin, per lane. */
public class BinnedSpeedClassData extends UniversalTallyRecord {

	BinnedSpeedClassData(ByteBuffer b) {
		super(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.BINNED_SPEED_CLASS_DATA;
	}
}
