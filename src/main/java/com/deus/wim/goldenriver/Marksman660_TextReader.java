/*
 * Reads a Marksman 660 text file in two steps. loadWholeFile splits the file into a parsed header
 * and raw record lines. convertWholeFileToWimnetTallies then turns those records into tallies
 * grouped by hour. The header's bin lists decide how many fields each record must have, and where
 * the speed counts end and the length counts begin. The reader field is shared with close, which
 * the caller must call after a successful load.
 */
package com.deus.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Marksman 660 text files: the header (see GR_TextHeaderRec), closed by "* END", then one
 * comma-separated record a line. In a TALLY file each record is one channel's counts for one hour:
 * <pre>
 * dd/MM/yyyy,HH:mm,channel,total,speed bin counts...,length bin counts...
 * </pre>
 * with as many bin counts as the header has SPEED BINS and LENGTH BINS.
 */
public class Marksman660_TextReader {
	public static class WholeFile {
		public String sourceFilename;
		public GR_TextHeaderRec header;
		/** The records after the header. */
		public final List<String> records = new ArrayList<String>();
	}

	/**
	 * Set by loadWholeFile, which closes it only when reading fails; otherwise close does.
	 */
	private BufferedReader in;

	/** Reads the file; the reader keeps it open until close. */
	public WholeFile loadWholeFile(String path) throws Exception {
		in = Files.newBufferedReader(Paths.get(path), StandardCharsets.ISO_8859_1);
		List<String> lines = new ArrayList<String>();
		try {
			// ISO-8859-1, chosen when opening, maps every byte to a char, so reading fails only on
			// I/O errors.
			for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
		} catch (Exception e) {
			in.close();
			throw e;
		}
		// Blank lines go and trailing spaces are stripped before the checks below. So "* END  "
		// still matches, and the first non-blank line is the one tested for "* BEGIN".
		lines = LinesReducer.convert(lines);
		if (lines.isEmpty() || !lines.get(0).startsWith("* BEGIN")) {
			throw new Exception("No * BEGIN line in " + path);
		}
		// Needs a line that is exactly "* END" after reduction; leading spaces or other text
		// prevent a match.
		int end = lines.indexOf("* END");
		if (end < 0) {
			throw new Exception("No * END line in " + path);
		}
		WholeFile result = new WholeFile();
		result.sourceFilename = new File(path).getName();
		// The header lines are those strictly between "* BEGIN" and "* END"; the constructor reads
		// the sublist at once.
		result.header = new GR_TextHeaderRec(lines.subList(1, end));
		// addAll copies the records, so the result does not depend on the sublist view.
		result.records.addAll(lines.subList(end + 1, lines.size()));
		return result;
	}

	/** One array per hour, in file order, holding that hour's tallies in record order. */
	public List<WimnetTally[]> convertWholeFileToWimnetTallies(WholeFile file) throws Exception {
		int speedBins = file.header.getSpeedBins().length, lengthBins = file.header.getLengthBins().length;
		Map<Long, List<WimnetTally>> byHour = new LinkedHashMap<Long, List<WimnetTally>>();
		for (String record : file.records) {
			String[] f = RawFmtUtils.split(record, ',');
			// Each record has date, time, channel and total, then the bins: with 3 speed and 2
			// length bins a record needs 9 fields.
			if (f.length != 4 + speedBins + lengthBins) {
				throw new Exception("Expected " + (4 + speedBins + lengthBins) + " values: " + record);
			}
			WimnetTally t = new WimnetTally(Integer.parseInt(f[2]));
			t.setTime(RawFmtUtils.simpleDateFormat(GR_TextHeaderRec.TIME_FORMAT).parse(f[0] + " " + f[1]).getTime());
			t.setVehCount(Integer.parseInt(f[3]));
			int[] speeds = new int[speedBins];
			// Speed counts start at field 4; with no speed bins an empty array is still set.
			for (int i = 0; i < speedBins; i++) speeds[i] = Integer.parseInt(f[4 + i]);
			t.setSpeedCounts(speeds);
			if (lengthBins > 0) {
				WimnetTally.LengthTallies lengths = new WimnetTally.LengthTallies(lengthBins);
				// Length counts follow the speed counts, at field 4 + speedBins + i.
				for (int i = 0; i < lengthBins; i++) lengths.setCount(i, Integer.parseInt(f[4 + speedBins + i]));
				t.setLengthTallies(lengths);
			}
			// LinkedHashMap keeps hours in the order first seen. A later record of an hour already
			// seen joins that hour's list, even if other hours came between.
			byHour.computeIfAbsent(t.getTime(), k -> new ArrayList<WimnetTally>()).add(t);
		}
		List<WimnetTally[]> result = new ArrayList<WimnetTally[]>();
		for (List<WimnetTally> hour : byHour.values()) result.add(hour.toArray(new WimnetTally[0]));
		return result;
	}

	public void close() throws Exception {
		if (in != null) in.close();
	}
}
