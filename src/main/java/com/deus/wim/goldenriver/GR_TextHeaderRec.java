/*
 * Parses the "* KEY = VALUE" lines of a Marksman 660 text header into an ordered key map, and
 * pulls the channel entries out as it goes. The constructor does all the parsing. The getters only
 * look up and convert values, so a missing or malformed value throws only when its getter runs.
 * The bin getters feed the two apply methods: one writes the speed bin layout into a
 * ClassifiedSpeedDef, the other writes the length bins into a class definition and a station
 * label.
 */
package com.deus.wim.goldenriver;

import com.wellalin.traffic.common.Compass;

import geocounts.traffic.formats.ClassifiedSpeedDef;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.StationLabels;
import geocounts.traffic.formats.TallyRecordsDef;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header of a Marksman 660 text file: the lines "* KEY = VALUE" between "* BEGIN" and "* END".
 * Keys: FORMAT (TALLY or VBV), SITE, LOCATION, GRID REF, INSTRUMENT, START and STOP
 * ("dd/MM/yyyy HH:mm", local time), CHANNEL n (compass direction of channel n), SPEED BINS (lower
 * edges in km/h, equal steps) and LENGTH BINS (lower edges in metres).
 */
public class GR_TextHeaderRec {
	/**
	 * A "CHANNEL n" header line: n, and the direction text as written after the '='.
	 */
	public static class ChannelHeading {
		public int channel;
		public String direction;

		/**
		 * Converts the direction text through Compass on every call; what an unknown text gives
		 * depends on Compass.
		 */
		public int getDirectionCode() {
			return Compass.fromString(direction).code();
		}
	}

	static final String TIME_FORMAT = "dd/MM/yyyy HH:mm";

	/**
	 * Holds upper-cased keys and trimmed values in file order; a key that appears twice keeps its
	 * last value, while channels still gets one entry per line.
	 */
	private final Map<String, String> items = new LinkedHashMap<String, String>();
	private final List<ChannelHeading> channels = new ArrayList<ChannelHeading>();
	public String gridRef;

	/** Reads the "* KEY = VALUE" lines; other lines are skipped. */
	GR_TextHeaderRec(List<String> headerLines) {
		for (String line : headerLines) {
			int eq = line.indexOf('=');
			if (!line.startsWith("*") || eq < 0) continue;
			// substring(1, eq) drops the leading '*'. Upper-casing makes "* Site = X" and "* SITE
			// = X" the same key. Only the first '=' splits, so a value may itself contain '='.
			String key = line.substring(1, eq).trim().toUpperCase(), value = line.substring(eq + 1).trim();
			items.put(key, value);
			if (key.startsWith("CHANNEL ")) {
				ChannelHeading ch = new ChannelHeading();
				// The text after "CHANNEL " must be an integer, so "CHANNEL 2" gives 2; anything
				// else makes parseInt throw and construction fails.
				ch.channel = Integer.parseInt(key.substring(8).trim());
				ch.direction = value;
				channels.add(ch);
			}
		}
		// Null when the header has no GRID REF line.
		gridRef = items.get("GRID REF");
	}

	public String getSite() {
		return items.get("SITE");
	}

	public String getLocation() {
		return items.get("LOCATION");
	}

	public String getInstrumentSerial() {
		return items.get("INSTRUMENT");
	}

	public long getStartRec() throws Exception {
		// Parses START with the shared TIME_FORMAT pattern, such as "01/03/2020 07:00"; a missing
		// or differently shaped START throws.
		return RawFmtUtils.simpleDateFormat(TIME_FORMAT).parse(items.get("START")).getTime();
	}

	public long getStopRec() throws Exception {
		return RawFmtUtils.simpleDateFormat(TIME_FORMAT).parse(items.get("STOP")).getTime();
	}

	public List<ChannelHeading> getChannels() {
		return channels;
	}

	/** The lower edges of the speed bins, or none. */
	double[] getSpeedBins() {
		return bins("SPEED BINS");
	}

	/** The lower edges of the length bins, or none. */
	double[] getLengthBins() {
		return bins("LENGTH BINS");
	}

	private double[] bins(String key) {
		String value = items.get(key);
		// An absent or empty value gives an empty array, so callers test the length rather than
		// null.
		if (value == null || value.isEmpty()) return new double[0];
		String[] parts = value.split(",");
		double[] result = new double[parts.length];
		// Reads comma-separated numbers with optional spaces, so "0, 10, 20" gives {0, 10, 20}; a
		// non-number throws NumberFormatException.
		for (int i = 0; i < parts.length; i++) result[i] = Double.parseDouble(parts[i].trim());
		return result;
	}

	/** Sets the speed bins from SPEED BINS (two edges or more); without them TS is left as it is. */
	public void applySpeedBins(ClassifiedSpeedDef TS) {
		double[] edges = getSpeedBins();
		// Only the first two edges set the step, so equal steps are assumed: "0,10,20,30" gives 4
		// bins of 10 starting at 0. A single edge has no step and leaves TS unchanged.
		if (edges.length >= 2) TS.setFrom("m660", edges.length, edges[1] - edges[0], edges[0]);
	}

	/**
	 * With LENGTH BINS, makes length bin i class i + 1 of TC and labels the classes with their
	 * lengths (a TC station label, such as "1:0-5.2m 2:5.2-11.5m 3:11.5m+"); false without them.
	 */
	public boolean applyLengthBinsAsClass(TallyRecordsDef.ClassDef TC, StationLabels SL) {
		double[] edges = getLengthBins();
		if (edges.length == 0) return false;
		TC.setAll("m660length", edges.length, 1);
		StringBuilder label = new StringBuilder();
		for (int i = 0; i < edges.length; i++) {
			if (i > 0) label.append(' ');
			// Each bin runs to the next edge and the last bin is open-ended: edges 0, 5.2, 11.5
			// give "1:0-5.2m 2:5.2-11.5m 3:11.5m+".
			label.append(i + 1).append(':').append(num(edges[i])).append(i + 1 < edges.length ? "-" + num(edges[i + 1]) + "m" : "m+");
		}
		SL.addStationLabel(StationLabelElementField.TC, label.toString());
		return true;
	}

	private static String num(double d) {
		// Prints the shortest plain decimal: 5.0 gives "5", 10.0 gives "10" rather than "1E+1",
		// and 5.20 gives "5.2".
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}
}
