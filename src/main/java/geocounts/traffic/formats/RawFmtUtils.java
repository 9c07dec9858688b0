/*
 * Supplies the shared time, unit and text helpers of the format. Every calendar and date format
 * built here is set to UTC, so a time in milliseconds goes through format and parse and back with
 * no zone or daylight offset. Date formats are made fresh on each call rather than kept in a
 * field, because a SimpleDateFormat keeps parse state and must not be shared between threads.
 * split and splitInt read separated lists of fields.
 */
package geocounts.traffic.formats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Time and text helpers of the GEOCOUNTS format. Times are local wall-clock times held as if they
 * were UTC, so every calendar and date format here works in UTC and no daylight shift applies.
 */
public class RawFmtUtils {
	public static final long MSEC_IN_HOUR = 3600000L;
	/** Unit conversions to the metric values the data model holds. */
	public static final double KPH_PER_MPH = 1.609344, METRES_PER_FOOT = 0.3048, KG_PER_POUND = 0.45359237;
	/**
	 * 86,400,000 ms; a day is always 24 hours here, since times are held as UTC.
	 */
	public static final long MSEC_IN_DAY = 24 * MSEC_IN_HOUR;
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static GregorianCalendar newGregorianCalendar(long time) {
		GregorianCalendar gc = new GregorianCalendar(UTC);
		gc.setTimeInMillis(time);
		return gc;
	}

	/** Month is zero-based, as in Calendar. */
	public static GregorianCalendar newGregorianCalendar(int year, int month, int day, int hour) {
		GregorianCalendar gc = new GregorianCalendar(UTC);
		// Without clear the calendar keeps the current time's milliseconds, because set leaves
		// MILLISECOND alone; clearing makes the result fall exactly on the hour.
		gc.clear();
		gc.set(year, month, day, hour, 0, 0);
		return gc;
	}

	/** The start of the hour that holds time. */
	public static GregorianCalendar trimHour(long time) {
		// floorMod keeps the result at or below time for negative times too: -1 trims to
		// -3,600,000, where plain % would give 0, the following hour.
		return newGregorianCalendar(time - Math.floorMod(time, MSEC_IN_HOUR));
	}

	public static GregorianCalendar trimHour(Calendar c) {
		return trimHour(c.getTimeInMillis());
	}

	public static int getMinute(long time) {
		return newGregorianCalendar(time).get(Calendar.MINUTE);
	}

	public static SimpleDateFormat simpleDateFormat(String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(UTC);
		return sdf;
	}

	public static SimpleDateFormat ISO8601_MSECS() {
		return simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	}

	public static SimpleDateFormat ISO8601_DATEONLY() {
		return simpleDateFormat("yyyy-MM-dd");
	}

	public static String ISO8601_MSECS_format(long time) {
		return ISO8601_MSECS().format(new Date(time));
	}

	public static long ISO8601_MSECS_parse(String text) throws ParseException {
		return ISO8601_MSECS().parse(text).getTime();
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss.SSS" (23 characters), with either a space or a T in the middle.
	 * Text of another form throws IllegalArgumentException, so record getTime methods can call it.
	 */
	public static long parseUniversalDateTime23(String text) {
		try {
			// Trimming comes before the replace so leading or trailing blanks never reach the
			// parser; the checked ParseException is wrapped together with the text for the
			// message.
			return simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text.trim().replace('T', ' ')).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a yyyy-MM-dd HH:mm:ss.SSS time: " + text, e);
		}
	}

	/** Splits on every separator, keeping empty fields, and trims each field. */
	public static String[] split(String text, char separator) {
		List<String> result = new ArrayList<String>();
		int start = 0;
		// Running i up to text.length() closes the last field at the end: "a,,b" gives [a, , b],
		// "a," gives [a, ] and an empty text gives one empty field.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				result.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		return result.toArray(new String[0]);
	}

	public static int[] splitInt(String text, char separator) {
		String[] parts = split(text, separator);
		int[] result = new int[parts.length];
		// An empty or non-numeric field throws NumberFormatException.
		for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i]);
		return result;
	}
}
