/*
 * Parses and builds the names of hourly TIRTL files. It adds the hour to the station and date read
 * by the base class, and lists every hourly name of the same day.
 */
package com.wellalin.traffic.codecs.tirtl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of realtime TIRTL files, one for each hour of a day: "STATION_yyyyMMdd_HH.csv" (or
 * .json, each optionally .gz, .bz2 or .zip), for example "S12_20240305_07.csv".
 */
public class TirtlRealtimeFilename extends TirtlFilenameInfoData {
	static final Pattern PATTERN = Pattern.compile(STATION_DATE + "_(\\d{2})" + EXTENSION, Pattern.CASE_INSENSITIVE);

	public int hour;

	public TirtlRealtimeFilename(String fileName) throws Exception {
		Matcher m = PATTERN.matcher(fileName);
		set(m, fileName);
		// Group 5 is the hour, read after set has checked that the name matches; it has two
		// digits, so only hours above 23 need refusing.
		hour = Integer.parseInt(m.group(5));
		if (hour > 23) {
			throw new Exception("No valid hour in TIRTL file name: " + fileName);
		}
	}

	/**
	 * The names of the 24 hourly files of this file's day, with this file's extension.
	 */
	public List<String> getAllPeriodsForDay() {
		List<String> result = new ArrayList<String>();
		for (int h = 0; h < 24; h++) {
			// Keeps this file's extension as written: "S12_20240305_07.csv" lists
			// "S12_20240305_00.csv" through "S12_20240305_23.csv".
			result.add(String.format("%s_%02d.%s", dayPart(), h, extension));
		}
		return result;
	}

	public String toFileName() {
		// Rebuilds the name from the parsed parts, zero-padding the hour, so hour 7 gives "_07".
		return String.format("%s_%02d.%s", dayPart(), hour, extension);
	}
}
