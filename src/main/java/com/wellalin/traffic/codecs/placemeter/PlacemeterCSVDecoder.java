/*
 * Loads a Placemeter CSV export into a PlacemeterCSVFile. The header row gives the metric names,
 * one per group of three count columns. Each later line becomes one record with its period bounds
 * and one Counts per metric. Times are kept local or shifted by each line's own offset column.
 */
package com.wellalin.traffic.codecs.placemeter;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;

/**
 * Reads a Placemeter CSV export. The header line is
 * "Time zone,Time zone offset,Time period start,Time period end" followed by three columns per
 * metric, "NAME - All", "NAME - Bike" and "NAME - Pedestrian". Each line below holds one period:
 * the zone (such as America/New_York), its offset (such as -05:00), the start and end as
 * yyyy-MM-dd HH:mm:ss local time, then the counts.
 */
public class PlacemeterCSVDecoder {
	/**
	 * Columns 0 to 3 are zone, offset, start and end; the count groups begin after them.
	 */
	private static final int FIRST_COUNT_COLUMN = 4;

	/**
	 * With localTime the period times are kept as written, the local wall-clock time; otherwise each
	 * is moved to UTC by the line's offset.
	 */
	public PlacemeterCSVFile load(File input, boolean localTime) throws Exception {
		PlacemeterCSVFile result = new PlacemeterCSVFile();
		// One formatter serves the whole file, since every line uses the same start and end
		// layout.
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			String[] header = RawFmtUtils.split(reader.readLine(), ',');
			// Only whole groups of three count as a metric. A 10-column header gives metrics at
			// columns 4 and 7; a leftover column is ignored.
			for (int c = FIRST_COUNT_COLUMN; c + 2 < header.length; c += 3) {
				int dash = header[c].lastIndexOf(" - ");
				// "Cars - All" gives the metric name "Cars"; a header without " - " is kept whole.
				result.header.measurementPoint.metricNames.add(dash < 0 ? header[c] : header[c].substring(0, dash));
			}
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().isEmpty()) continue;
				String[] f = RawFmtUtils.split(line, ',');
				// The shift is read per line, so lines with different offsets (for example across
				// a daylight-saving change) are each moved by their own offset.
				long shift = localTime ? 0 : offsetMillis(f[1]);
				PlacemeterCSVRecord rec = new PlacemeterCSVRecord();
				// Subtracting a negative offset adds time: with -05:00, the parsed 08:00 becomes
				// 13:00.
				rec.Time_period_start = sdf.parse(f[2]).getTime() - shift;
				rec.Time_period_end = sdf.parse(f[3]).getTime() - shift;
				// Every line is read with the header's metric count, so a data line must have at
				// least 4 + 3 × metrics columns, or indexing fails.
				rec.counts = new PlacemeterCSVRecord.Counts[result.header.measurementPoint.metrics()];
				for (int m = 0; m < rec.counts.length; m++) {
					int c = FIRST_COUNT_COLUMN + 3 * m;
					rec.counts[m] = new PlacemeterCSVRecord.Counts();
					rec.counts[m].all = Integer.parseInt(f[c]);
					rec.counts[m].bike = Integer.parseInt(f[c + 1]);
					rec.counts[m].peds = Integer.parseInt(f[c + 2]);
				}
				result.body.add(rec);
			}
		}
		return result;
	}

	/** "+10:00" or "-05:30" as milliseconds ahead of UTC. */
	private static long offsetMillis(String offset) {
		// Only a leading "-" makes the offset negative; anything else in the first position counts
		// as positive.
		int sign = offset.startsWith("-") ? -1 : 1;
		String[] hm = offset.substring(1).split(":");
		// "-05:30" gives sign -1, hours 5 and minutes 30, so (5 × 60 + 30) × 60000 = 19800000,
		// returned as -19800000.
		return sign * (Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])) * 60000L;
	}
}
