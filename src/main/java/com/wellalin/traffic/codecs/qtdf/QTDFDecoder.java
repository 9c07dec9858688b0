/*
 * Reads a QTDF file line by line and tracks the current block. Bracketed lines switch the block,
 * and every other non-blank line is parsed by the rules of the block it sits in. The reader is a
 * field, so the file stays open after load until close is called.
 */
package com.wellalin.traffic.codecs.qtdf;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;

/**
 * Reads a QTDF text file block by block (see QTDFBlockEnum). Close it after load.
 */
public class QTDFDecoder {
	/**
	 * Kept open past load and released only by close.
	 */
	private BufferedReader reader;

	public QTDFile load(File input) throws Exception {
		reader = new BufferedReader(new FileReader(input));
		QTDFile result = new QTDFile();
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm");
		String first = reader.readLine();
		// The file must open with the QTDF block's line; an empty file is refused the same way.
		if (first == null || !QTDFBlockEnum.QTDF.match(first)) throw new Exception("Not a QTDF file: first line must open the QTDF block");
		QTDFBlockEnum block = QTDFBlockEnum.QTDF;
		// Counts every line read, blank and block lines included, so error messages give the
		// line's place in the file, starting from 1.
		int lineNumber = 1;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lineNumber++;
			if (line.trim().isEmpty()) continue;
			QTDFBlockEnum opened = QTDFBlockEnum.fromLine(line);
			// A block line carries no data and only changes how the following lines are read.
			if (opened != null) {
				block = opened;
				continue;
			}
			try {
				readLine(block, line.trim(), result, sdf);
			} catch (Exception ex) {
				// Any parse failure is rethrown with the line number, block and raw text, keeping
				// the cause.
				throw new Exception("QTDF line " + lineNumber + " in block " + block + " could not be read: " + line, ex);
			}
		}
		return result;
	}

	private void readLine(QTDFBlockEnum block, String line, QTDFile result, SimpleDateFormat sdf) throws Exception {
		// Split for every block, but only CHANNELS and DATA use the fields.
		String[] f = RawFmtUtils.split(line, ',');
		switch (block) {
		case SITE:
			int eq = line.indexOf('=');
			// A line without "=", or starting with one, is skipped. Keys are upper-cased, so
			// "lat=..." is stored as LAT. A repeated key keeps its last value.
			if (eq > 0) result.site.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
			break;
		case CHANNELS:
			// Channel fields stay raw strings and are only parsed by QTDFile.toGCF.
			result.channels.add(f);
			break;
		case INTERVAL:
			// The whole trimmed line must be a number; a later INTERVAL line overrides an earlier
			// one.
			result.intervalMinutes = Integer.parseInt(line);
			break;
		case DATA:
			QTDFile.Row row = new QTDFile.Row();
			row.time = sdf.parse(f[0]).getTime();
			row.channel = Integer.parseInt(f[1]);
			row.count = Integer.parseInt(f[2]);
			// Everything after the count is class counts: "…,3,120,80,40" gives channel 3, count
			// 120 and classes [80, 40].
			row.classCounts = new int[f.length - 3];
			for (int i = 3; i < f.length; i++) row.classCounts[i - 3] = Integer.parseInt(f[i]);
			result.rows.add(row);
			break;
		// Lines inside the QTDF block are ignored.
		default:
		}
	}

	public void close() throws Exception {
		if (reader != null) reader.close();
	}
}
