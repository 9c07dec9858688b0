/*
 * Parses the day of an event log from its file name.
 */
package com.deus.wim.scats;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of SCATS files.
 */
public class SCATS_Filename {

	/**
	 * An event log file of one day, named evl_yyyyMMdd.log (any case).
	 */
	public static class EVLFilename {
		private static final Pattern PATTERN = Pattern.compile("evl_(\\d{4})(\\d{2})(\\d{2})\\.log");

		private final long time;

		public EVLFilename(String fileName) {
			// The name is lowercased before matching, so EVL_20240101.LOG matches too.
			Matcher m = PATTERN.matcher(fileName.toLowerCase());
			if (!m.matches()) throw new IllegalArgumentException("Not an event log file name: " + fileName);
			// The month is shifted to the calendar's 0-based month. The digits themselves are not
			// range-checked here.
			time = RawFmtUtils.newGregorianCalendar(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)), 0).getTimeInMillis();
		}

		/**
		 * The pattern is lowercase, so callers must lowercase the name first.
		 */
		public static boolean matchLwr(String fileNameLwrCase) {
			return PATTERN.matcher(fileNameLwrCase).matches();
		}

		/** Midnight of the day the file logs. */
		public long getTime() { return time; }
	}
}
