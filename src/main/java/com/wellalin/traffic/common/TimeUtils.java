/*
 * Gathers small calendar helpers that all go through RawFmtUtils for calendars and date formats,
 * so they build and read times the same way the format library does.
 */
package com.wellalin.traffic.common;

import geocounts.traffic.formats.RawFmtUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calendar helpers of the codec libraries. Like the GEOCOUNTS format, they hold local wall-clock
 * time as if it were UTC.
 */
public class TimeUtils {
	public static GregorianCalendar newCalendar(long time) {
		return RawFmtUtils.newGregorianCalendar(time);
	}

	public static GregorianCalendar newCalendar(Date date) {
		return newCalendar(date.getTime());
	}

	/** Sets the calendar's minutes, seconds and milliseconds to 0 and returns the hour's start. */
	public static long resetHour(Calendar c) {
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static int getYear(long time) {
		return newCalendar(time).get(Calendar.YEAR);
	}

	public static int getMinute(long time) {
		return RawFmtUtils.getMinute(time);
	}

	public static int getSecond(long time) {
		return newCalendar(time).get(Calendar.SECOND);
	}

	/** The current year on this machine's clock. */
	public static int currentYear() {
		// The clock is read through newCalendar, so the year follows the same calendar as the
		// decoded times.
		return newCalendar(System.currentTimeMillis()).get(Calendar.YEAR);
	}

	public static SimpleDateFormat simpleDateFormat(String pattern) {
		return RawFmtUtils.simpleDateFormat(pattern);
	}
}
