/*
 * Reads only the site name and the period start times from a CSV count export; the counts after
 * each line's first field are not parsed. load builds an EcoCounterDataFile, whose start and
 * last-period getters rely on the list being in file order.
 */
package com.deus.wim.ecocounter;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Eco-Counter CSV export: a header line "Date,SITE,..." whose second column names the
 * counting site, then one line per period, starting with its date and time as dd/MM/yyyy HH:mm
 * and followed by the period's counts.
 */
public class EcoCounterDecoder {

	/** What the file tells: the site's name and the start time of every period, in file order. */
	public static class EcoCounterDataFile {
		public String stationID;
		public final List<Long> periodStarts = new ArrayList<Long>();

		public long getStartDateTime() {
			// Throws IndexOutOfBoundsException when the file had no data lines.
			return periodStarts.get(0);
		}

		public long getLastTimePeriod() {
			return periodStarts.get(periodStarts.size() - 1);
		}
	}

	public EcoCounterDataFile load(File input) throws Exception {
		EcoCounterDataFile result = new EcoCounterDataFile();
		// Every period start is parsed with this one format, in whatever time zone RawFmtUtils
		// gives it.
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("dd/MM/yyyy HH:mm");
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			// The header needs at least two fields; header[1] is taken as the site name exactly as
			// it stands.
			String[] header = RawFmtUtils.split(reader.readLine(), ',');
			result.stationID = header[1];
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Blank lines are skipped. Any other line whose first field does not parse throws
				// ParseException and ends the load.
				if (line.trim().isEmpty()) continue;
				result.periodStarts.add(sdf.parse(RawFmtUtils.split(line, ',')[0]).getTime());
			}
		}
		return result;
	}
}
