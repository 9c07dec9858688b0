/*
 * Sensor-miss tally record of type 20 that reads the shared tally layout and takes each lane's
 * misses from its first bin only.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/** Sensor misses of one interval, one bin per lane. */
public class SnMisErrorBin extends UniversalTallyRecord {

	SnMisErrorBin(ByteBuffer b) {
		super(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.SNMIS_ERROR_BINS;
	}

	public int getLaneMisses(int laneIndex) {
		return counts[laneIndex][0];
	}
}
