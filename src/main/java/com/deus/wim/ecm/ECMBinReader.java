/*
 * Loads a whole MEM file into memory and reads it in one pass: the header first, then records back
 * to back. Each read moves the shared little-endian buffer past what it consumed.
 */
package com.deus.wim.ecm;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads ECM MEM files: the header, then one record per vehicle (see ECMRecord).
 */
public class ECMBinReader {

	/**
	 * Fills header and records from the file, reading at most maxRecords records (all when
	 * negative) and never more than the header announces.
	 */
	public static void loadRecords(File input, ECMBinHeader header, List<ECMRecord> records, int maxRecords) throws Exception {
		ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(input.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		header.read(bb);
		// maxRecords 0 reads none. With 40 announced, maxRecords 100 reads 40. A file with fewer
		// bytes than the records it announces throws BufferUnderflowException. Records are
		// appended to the caller's list.
		int n = maxRecords < 0 ? header.recordCount : Math.min(maxRecords, header.recordCount);
		for (int i = 0; i < n; i++) {
			records.add(ECMRecord.read(bb, header.laneConfiguration));
		}
	}
}
