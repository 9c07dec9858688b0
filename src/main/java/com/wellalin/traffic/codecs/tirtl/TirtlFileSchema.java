/*
 * Maps a TIRTL header line to a column position for each field and counts the kinds of columns it
 * has. createFromFieldNames is the only way to build one; readers then call get with each split
 * data line. Every field starts at -1, meaning absent.
 */
package com.wellalin.traffic.codecs.tirtl;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * The columns of a TIRTL CSV file, found from its header line. Column names are matched without
 * regard to case or surrounding spaces; columns with other names are unknown.
 */
public class TirtlFileSchema {
	public enum Field {
		/** UTC date and time, "yyyy-MM-dd HH:mm:ss" with optional fraction of a second. */
		time(true),
		/** Minutes to add to the time for local time, e.g. 600. */
		utcoffset(true),
		lane(false),
		/** km/h; a negative speed is a vehicle travelling against the lane's direction. */
		speed(false),
		class_(false),
		axles(false),
		/** metres */
		length(false),
		/** metres */
		wheelbase(false),
		plate(false),
		station(false);

		/**
		 * Marks time and utcoffset, which are not counted as vehicle information.
		 */
		final boolean isTime;

		Field(boolean isTime) {
			this.isTime = isTime;
		}

		String columnName() {
			// Drops the underscore so class_ matches a column named "class".
			return name().replace("_", "");
		}
	}

	private final int[] columnOf = new int[Field.values().length];
	private int unknown, vehicleInfo, known;
	final char separator;

	private TirtlFileSchema(char separator) {
		this.separator = separator;
		Arrays.fill(columnOf, -1);
	}

	public static TirtlFileSchema createFromFieldNames(String header, char separator) {
		TirtlFileSchema result = new TirtlFileSchema(separator);
		// The limit -1 keeps trailing empty names, so every column position is counted.
		String[] names = header.split(Pattern.quote(String.valueOf(separator)), -1);
		// The header "time,utcoffset,lane,speed,foo" gives vehicleInfo 3 (lane, speed, foo),
		// unknown 1 and known 2.
		for (int col = 0; col < names.length; col++) {
			Field f = result.find(names[col].trim());
			if (f == null || !f.isTime) {
				result.vehicleInfo++;
			}
			if (f == null) {
				result.unknown++;
			} else {
				// A repeated name maps to its last column.
				result.columnOf[f.ordinal()] = col;
				if (!f.isTime) result.known++;
			}
		}
		return result;
	}

	private Field find(String name) {
		for (Field f : Field.values()) {
			if (f.columnName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	/** Columns that are not time columns and have no known name. */
	public int numberOfUnknownVehFields() {
		return unknown;
	}

	/** Columns that are not time columns, known or not. */
	public int numberOfVehicleInfoFields() {
		return vehicleInfo;
	}

	public boolean hasTime() {
		return has(Field.time);
	}

	public boolean hasSomethingOtherThanTime() {
		return known > 0;
	}

	public boolean has(Field f) {
		return columnOf[f.ordinal()] >= 0;
	}

	/** The value of field f in the split line, or null when the file has no such column. */
	String get(String[] values, Field f) {
		int col = columnOf[f.ordinal()];
		// A short line, with fewer values than the column index, reads as absent rather than
		// failing.
		if (col < 0 || col >= values.length) {
			return null;
		}
		return values[col].trim();
	}
}
