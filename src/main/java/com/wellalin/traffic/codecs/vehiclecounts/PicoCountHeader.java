/*
 * Collects the "name: value" header lines of a count export into a map as the decoder hands them
 * over. The getters read the map by exact, case-sensitive name, and a missing text entry gives
 * null.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import java.util.HashMap;
import java.util.Map;

/**
 * The "Name: value" lines that open a TrafficViewer Pro CSV export, such as "Unit Type: PicoCount
 * 2500", "Serial Number", "Station ID", "Location", "Latitude", "Longitude", "Interval" (minutes)
 * and "Comments".
 */
public class PicoCountHeader {
	private final Map<String, String> values = new HashMap<String, String>();

	/** Keeps the line's value under its name; a line without a colon is ignored. */
	void read(String line) {
		int colon = line.indexOf(':');
		// The line is split at the first colon, so a value may hold more colons. A colon at
		// position 0 gives no name and the line is skipped, and a repeated name keeps its last
		// value.
		if (colon > 0) values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
	}

	public String getUnitType() {
		return values.get("Unit Type");
	}

	public String getSerialNumber() {
		return values.get("Serial Number");
	}

	public String getStationID() {
		return values.get("Station ID");
	}

	public String getLocation() {
		return values.get("Location");
	}

	public String getComments() {
		return values.get("Comments");
	}

	/** Latitude and longitude, or null when the header gives no position. */
	public double[] getLatLng() {
		if (!values.containsKey("Latitude") || !values.containsKey("Longitude")) return null;
		// A non-numeric coordinate throws NumberFormatException.
		return new double[] { Double.parseDouble(values.get("Latitude")), Double.parseDouble(values.get("Longitude")) };
	}

	/** The tally interval in minutes, from a value such as "15" or "15 min". */
	public int intervalMinutes() {
		// Everything from the first non-digit onward is dropped, so "15 min" gives 15. A missing
		// Interval line makes this throw rather than return a default.
		return Integer.parseInt(values.get("Interval").replaceAll("\\D.*", ""));
	}
}
