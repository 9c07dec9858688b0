/*
 * Base of both kinds of TIRTL file name: holds the regular-expression parts and fills station,
 * date and extension from a matcher that a subclass builds.
 */
package com.wellalin.traffic.codecs.tirtl;

import java.util.regex.Matcher;

/**
 * Station and day read from a TIRTL file name, "STATION_yyyyMMdd" followed by the period part
 * of the realtime names, then the extension: csv or json, optionally compressed as gz, bz2 or zip.
 */
public abstract class TirtlFilenameInfoData {
	/**
	 * (.+) is greedy, so in "A_B_20240305.csv" the station is "A_B".
	 */
	static final String STATION_DATE = "(.+)_(\\d{4})(\\d{2})(\\d{2})", EXTENSION = "\\.((?:csv|json)(?:\\.(?:gz|bz2|zip))?)";

	public static class DateTime {
		public int year, month, day;
	}

	public String stationID;
	public final DateTime dateTime = new DateTime();
	/** Extension after the name, such as "csv" or "csv.gz". */
	public String extension;

	/**
	 * Fills station, date and extension from a matcher of STATION_DATE + ... + EXTENSION; the
	 * extension is the last group.
	 */
	void set(Matcher m, String fileName) throws Exception {
		if (!m.matches()) {
			throw new Exception("Not a TIRTL file name: " + fileName);
		}
		stationID = m.group(1);
		dateTime.year = Integer.parseInt(m.group(2));
		dateTime.month = Integer.parseInt(m.group(3));
		dateTime.day = Integer.parseInt(m.group(4));
		// Taking the last group lets patterns with an extra hour group share this method.
		extension = m.group(m.groupCount());
		// The fields are assigned before this check, so they hold the parsed values even when it
		// throws.
		if (dateTime.month < 1 || dateTime.month > 12 || dateTime.day < 1 || dateTime.day > 31) {
			throw new Exception("No valid date in TIRTL file name: " + fileName);
		}
	}

	String dayPart() {
		// Zero-pads into the name form: station "S12" with 2024, 3, 5 gives "S12_20240305".
		return String.format("%s_%04d%02d%02d", stationID, dateTime.year, dateTime.month, dateTime.day);
	}
}
