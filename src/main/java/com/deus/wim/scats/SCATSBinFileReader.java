/*
 * Streams the file and checks the two magic bytes, then builds the header date. It reads periods
 * until the stream ends exactly where a period would start. Each period becomes a sorted map of
 * site to detector volumes and is appended to ScatsVSFile.periods in file order.
 */
package com.deus.wim.scats;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a binary SCATS VS file (big-endian).
 * <pre>
 * header:  "VS", u16 year, u8 month, u8 day
 * period:  u16 number of sites, then per site:
 *          u16 site ID, u8 number of detectors, then per detector: u8 detector number, u16 volume
 * </pre>
 * Periods follow each other to the end of the file, the first one starting at midnight of the
 * header date.
 */
public class SCATSBinFileReader {

	public ScatsVSFile doProduce(String path) throws IOException {
		ScatsVSFile result = new ScatsVSFile();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			if (in.readUnsignedByte() != 'V' || in.readUnsignedByte() != 'S') throw new IOException("Not a SCATS VS file: " + path);
			int year = in.readUnsignedShort();
			int month = in.readUnsignedByte();
			int day = in.readUnsignedByte();
			// The file's month is 1-12, and the calendar's month is 0-based.
			result.getHeader().date = RawFmtUtils.newGregorianCalendar(year, month - 1, day, 0).getTime();
			while (true) {
				int sites;
				// Only an end of file at a period's site count ends the loop. If the file ends
				// inside a period, the EOFException leaves the method.
				try {
					sites = in.readUnsignedShort();
				} catch (EOFException eof) {
					break;
				}
				Map<Integer, Map<Integer, Integer>> period = new TreeMap<>();
				for (int s = 0; s < sites; s++) {
					int siteID = in.readUnsignedShort();
					int detectors = in.readUnsignedByte();
					Map<Integer, Integer> volumes = new TreeMap<>();
					for (int d = 0; d < detectors; d++) {
						int det = in.readUnsignedByte();
						// If a detector appears twice under one site, the later volume replaces
						// the earlier one.
						volumes.put(det, in.readUnsignedShort());
					}
					period.put(siteID, volumes);
				}
				result.periods.add(period);
			}
		}
		return result;
	}
}
