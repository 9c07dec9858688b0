/*
 * Base of the Quality Counts report readers. convertLines walks the lines after the title in file
 * order: it stores the Location label, Date and Interval, and hands each "Time" column line to the
 * subclass's readTable. createTally builds tallies from the stored date plus an interval's HH:mm
 * start. After the walk, tallies are sorted and start and stop times are derived.
 */
package com.wellalin.traffic.codecs.qualitycounts;

import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Reads a Quality Counts text report. It opens with the line "Quality Counts", the report's title,
 * and "Name: value" lines: Location, Date (MM/dd/yyyy) and Interval (minutes). Then come tables,
 * each a column line starting "Time" and a line per interval starting with the interval's start
 * (HH:mm), the values separated by spaces. Each kind of report reads its own tables.
 */
public abstract class QualityCountsReportDecoder {
	/**
	 * Set by convertLines and used by createTally while that call's tables are read.
	 */
	private SimpleDateFormat sdf;
	/**
	 * Set when the Date line is met. A table read before any Date line parses "null HH:mm" and
	 * fails, so the Date line must come first.
	 */
	private String date;

	/** The report's title, its second line. */
	abstract String title();

	/** Reads the table whose column line is lines[columnLine] into the data. */
	abstract void readTable(List<String> lines, int columnLine, RawTrafficData data) throws Exception;

	/**
	 * True when the lines open as this kind of report. With wholeFile, the lines must also hold a
	 * table with at least one interval.
	 */
	public boolean canInterpret(List<String> lines, boolean wholeFile) {
		// Both the first line and the title line are compared after trimming.
		if (lines.size() < 2 || !lines.get(0).trim().equals("Quality Counts") || !lines.get(1).trim().equals(title())) return false;
		if (!wholeFile) return true;
		// The first matching column line is enough; its next line must start with an HH:mm time
		// and a space.
		for (int i = 2; i + 1 < lines.size(); i++)
			if (lines.get(i).startsWith("Time") && lines.get(i + 1).matches("\\d\\d:\\d\\d\\s.*")) return true;
		return false;
	}

	public RawTrafficData convertLines(List<String> lines) throws Exception {
		RawTrafficData data = new RawTrafficData();
		sdf = TimeUtils.simpleDateFormat("MM/dd/yyyy HH:mm");
		// Skips the two title lines. Lines are handled in file order, so header items take effect
		// only for tables below them.
		for (int i = 2; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.startsWith("Time")) readTable(lines, i, data);
			else if (line.startsWith("Location:")) data.header.S.SL.addStationLabel(StationLabelElementField.description, value(line));
			else if (line.startsWith("Date:")) date = value(line);
			else if (line.startsWith("Interval:")) data.header.T.setPeriod(Integer.parseInt(value(line)));
		}
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		// Sorting is needed because classification tables add tallies direction by direction
		// rather than in time order.
		data.sortTallies();
		data.setStationStartStopFromTallies(true);
		return data;
	}

	/** The station ID is the report's file name without its extension. */
	public static RawTrafficDataFilename toFilename(String fileName) {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		int dot = fileName.lastIndexOf('.');
		// "site-12.txt" gives "site-12". A name whose only dot is its first character, such as
		// ".txt", is kept whole.
		result.setStationID(dot > 0 ? fileName.substring(0, dot) : fileName);
		return result;
	}

	static String value(String line) {
		// Returns the text after the first colon, trimmed, so "Interval: 15" gives "15"; a line
		// with no colon comes back whole.
		return line.substring(line.indexOf(':') + 1).trim();
	}

	/** The interval's fields, its start time first; null past the table's last interval. */
	static String[] values(String line) {
		// Needs exactly two digits, a colon, two digits and whitespace at the start, so "7:00 …"
		// or a "Total" line ends a table.
		return line.matches("\\d\\d:\\d\\d\\s.*") ? line.trim().split("\\s+") : null;
	}

	/** A tally of the channel for the interval that starts at the time in values[0]. */
	VehicleTallyRec createTally(RawTrafficData data, int channelID, String[] values) throws Exception {
		// The time is the report's date joined with the interval's start, such as "… 07:15".
		long time = sdf.parse(date + " " + values[0]).getTime();
		VehicleTallyRec t = data.header.T.create(channelID, data.header.T.TD.getHourlySubPeriod(TimeUtils.getMinute(time)), time);
		data.addTally(t);
		return t;
	}
}
