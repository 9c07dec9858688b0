/*
 * Recognises and parses the names of whole-day TIRTL files, using the station and date groups
 * shared with the realtime names.
 */
package com.wellalin.traffic.codecs.tirtl;

import java.util.regex.Pattern;

/**
 * Names of TIRTL files that hold a whole day, "STATION_yyyyMMdd.csv" (or .json, each optionally
 * .gz, .bz2 or .zip), for example "S12_20240305.csv.gz".
 */
public class TirtlFilename {
	/**
	 * matches() needs the whole name to fit, so an hourly name such as "S12_20240305_07.csv" is
	 * not a day file: only two digits follow its last underscore.
	 */
	static final Pattern PATTERN = Pattern.compile(TirtlFilenameInfoData.STATION_DATE + TirtlFilenameInfoData.EXTENSION, Pattern.CASE_INSENSITIVE);

	public static class TirtlFilenameInfo extends TirtlFilenameInfoData {
		@Override
		public String toString() {
			// Rebuilds the name from the zero-padded date and the extension as matched, for
			// example "S12_20240305.csv.gz".
			return dayPart() + "." + extension;
		}
	}

	public static boolean isNonRealtime(String fileName) {
		return PATTERN.matcher(fileName).matches();
	}

	public static TirtlFilenameInfo newInfo(String fileName) throws Exception {
		TirtlFilenameInfo result = new TirtlFilenameInfo();
		result.set(PATTERN.matcher(fileName), fileName);
		return result;
	}
}
