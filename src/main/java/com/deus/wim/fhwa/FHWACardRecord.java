/*
 * Base of the TMG card classes. Its three-argument constructor reads the fields every card shares
 * from fixed columns, and each subclass then reads its own. Columns go through col and num. The
 * two-digit year, month, day and the given time fields become one millisecond value.
 */
package com.deus.wim.fhwa;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The fields every Traffic Monitoring Guide card has: state, station, direction and lane of
 * travel, and the time of the data. Columns are 1-based and inclusive, as the Guide gives them.
 */
public class FHWACardRecord {
	private String stateCode;
	private String stationId;
	private int direction;
	private int lane;
	private long time;

	/**
	 * For cards built field by field through the setters; every field keeps its default until it
	 * is set.
	 */
	FHWACardRecord() {
	}

	/**
	 * Reads the fields shared by the cards: state code in columns 2-3, the station id in the 6
	 * columns from stationCol, then direction, lane, year, month and day (2 digits each), followed
	 * by timeFields more 2-digit fields: hour, minute, second.
	 */
	FHWACardRecord(String line, int stationCol, int timeFields) {
		stateCode = col(line, 2, 3);
		// Every later field is placed relative to c: the station in c to c+5, direction c+6, lane
		// c+7, year c+8, month c+10, day c+12, then the time fields from c+14.
		int c = stationCol;
		setStationId(col(line, c, c + 5));
		// charAt is 0-based, so charAt(c + 5) is column c + 6, the one right after the station.
		setDirection(line.charAt(c + 5));
		setLane(line.charAt(c + 6));
		// Time fields that are not read stay 0, so with timeFields 1 the minute and second are 0.
		int[] t = new int[3];
		for (int i = 0; i < timeFields; i++) {
			t[i] = num(line, c + 14 + 2 * i, c + 15 + 2 * i);
		}
		// A two-digit year field is taken as 2000 plus its value.
		setDateTime(2000 + num(line, c + 8, c + 9), num(line, c + 10, c + 11), num(line, c + 12, c + 13), t[0], t[1], t[2], 0);
	}

	/** The text of columns from to to, 1-based and inclusive. */
	static String col(String line, int from, int to) {
		// Example: col(line, 2, 3) is substring(1, 3), the characters in columns 2 and 3. A line
		// shorter than to throws StringIndexOutOfBoundsException.
		return line.substring(from - 1, to);
	}

	static int num(String line, int from, int to) {
		// Trimming lets space-padded numbers parse; an all-blank field throws
		// NumberFormatException.
		return Integer.parseInt(col(line, from, to).trim());
	}

	public String getStateCode() {
		return stateCode;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId.trim();
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(char code) {
		direction = digit(code);
	}

	public int getLane() {
		return lane;
	}

	public void setLane(char code) {
		lane = digit(code);
	}

	private static int digit(char code) {
		int d = Character.digit(code, 10);
		// Character.digit returns -1 for anything that is not a digit, so throwing here keeps -1
		// from being stored as a direction or lane.
		if (d < 0) throw new NumberFormatException("Not a digit: '" + code + "'");
		return d;
	}

	public long getTime() {
		return time;
	}

	public void setDate(int year, int month, int day, int hour) {
		setDateTime(year, month, day, hour, 0, 0, 0);
	}

	/** Month is 1-12. The time is local wall-clock time, as GEOCOUNTS keeps it. */
	public void setDateTime(int year, int month, int day, int hour, int minute, int second, int millis) {
		// Calendar months are 0-based, hence month - 1. Minute, second and millisecond are set
		// explicitly afterwards, so none of them is left to the helper.
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(year, month - 1, day, hour);
		gc.set(Calendar.MINUTE, minute);
		gc.set(Calendar.SECOND, second);
		gc.set(Calendar.MILLISECOND, millis);
		time = gc.getTimeInMillis();
	}
}
