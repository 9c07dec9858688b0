/*
 * Supplies the count layout of Marksman 660 binary class files to the base reader: twelve bytes
 * per channel-hour, as six unsigned shorts.
 */
package com.deus.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads Marksman 660 binary class files: each channel's hour is six u16 counts, of EUR6 classes 1
 * to 6; the vehicle count is their sum.
 */
public class Marksman660_CLSBinaryReader extends Marksman660_BinaryReader {
	public static final int CLASSES = 6;

	@Override
	protected void readCounts(DataInputStream in, WimnetTally t) throws IOException {
		int[] counts = new int[CLASSES];
		int total = 0;
		for (int c = 0; c < CLASSES; c++) {
			counts[c] = in.readUnsignedShort();
			total += counts[c];
		}
		// counts[0] is stored as class 1, per the second argument.
		t.setVehClassCounts(counts, 1);
		// The total is the sum of the six counts: 3,0,1,0,0,2 sets a vehicle count of 6.
		t.setVehCount(total);
	}
}
