/*
 * Parses TimeMark text exports. readHeaderAndRows splits a file into header key/value lines, a
 * column line and data rows, and parseTime turns a date and a time column into milliseconds using
 * the day/month order set beforehand. load builds per-vehicle records from the rows. The interval
 * subclasses call readIntervals instead and then read columnNames, which readHeaderAndRows leaves
 * behind, so the file must be read before those names are used. Directions become channels through
 * TimeMarkFile, in the order first met.
 */
package com.wellalin.traffic.codecs.timemark;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads a TimeMark per-vehicle (PV) log. Every TimeMark export starts with "Key: Value" lines
 * ("Data File:", "Site Code:", "Description:", "Sensor Layout:", "Sensor Spacing: 4 ft" or
 * "1.2 m"), then a column line starting with "Date", then comma-separated data lines. A PV line is
 *
 * <pre>
 * date,time,direction,speed (mph),class[,axle spacing (ft),...]
 * </pre>
 *
 * Dates are d/m/y or m/d/y as setDDMM_or_MMDD says (DDMM unless set to MMDD); times are
 * HH:mm:ss with optional hundredths.
 */
public class TimeMarkDecoder {
	/**
	 * parseTime reads this on every call, so setDDMM_or_MMDD must come before load.
	 */
	protected boolean ddmm = true;

	/** "MMDD" reads dates month first; anything else (or null) day first. */
	public void setDDMM_or_MMDD(String order) {
		ddmm = !"MMDD".equalsIgnoreCase(order);
	}

	public TimeMarkFile load(File input) throws Exception {
		TimeMarkFile result = new TimeMarkFile();
		List<String[]> rows = readHeaderAndRows(input, result);
		for (String[] f : rows) {
			TimeMarkVehicleRecord v = new TimeMarkVehicleRecord();
			// Columns 0 and 1 are date and time, 2 is direction, 3 speed and 4 class; any further
			// columns are axle spacings, so a line of 5 fields gives an empty spacing array.
			v.time = parseTime(f[0], f[1]);
			v.channel = result.getChannelFromDir(f[2]);
			v.speedMph = Double.parseDouble(f[3]);
			v.vclass = Integer.parseInt(f[4]);
			v.axleSpacingsFeet = new double[f.length - 5];
			for (int i = 5; i < f.length; i++) v.axleSpacingsFeet[i - 5] = Double.parseDouble(f[i]);
			result.vehicles.add(v);
		}
		// The first data line's time becomes the start; with no lines the start stays 0.
		if (!result.vehicles.isEmpty()) result.header.startDate = result.vehicles.get(0).time;
		return result;
	}

	/**
	 * Reads the header into result and returns the data lines split on commas; a file with no
	 * "Date" column line is refused.
	 */
	protected List<String[]> readHeaderAndRows(File input, TimeMarkFile result) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		String[] columns = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Blank lines are skipped anywhere, so they neither end the header nor become
				// rows.
				if (line.trim().isEmpty()) continue;
				if (columns != null) rows.add(RawFmtUtils.split(line, ','));
				else if (line.startsWith("Date")) columns = RawFmtUtils.split(line, ',');
				else readHeaderLine(line, result.header);
			}
		}
		if (columns == null) throw new Exception("No column line starting with Date in " + input.getName());
		// Kept on the decoder so subclasses can map columns after the call; each read replaces it.
		columnNames = columns;
		return rows;
	}

	/**
	 * For the interval exports: reads the header and the interval lines, refusing a file with none.
	 * The start is the first line's time, and the tallies last until the next distinct time (an hour
	 * when all lines share one time) and count motorized vehicles.
	 */
	protected List<String[]> readIntervals(File input, TimeMarkFile result) throws Exception {
		List<String[]> rows = readHeaderAndRows(input, result);
		// An empty file is refused here because the start and the interval length both need at
		// least one line.
		if (rows.isEmpty()) throw new Exception("No intervals in " + input.getName());
		result.header.startDate = parseTime(rows.get(0)[0], rows.get(0)[1]);
		int minutes = 60;
		for (String[] f : rows) {
			long t = parseTime(f[0], f[1]);
			if (t != result.header.startDate) {
				// The interval is the gap to the first distinct time: lines at 07:00, 07:00 and
				// 07:15 give 15 minutes.
				minutes = (int) ((t - result.header.startDate) / 60000);
				break;
			}
		}
		result.header.rtdheader.T.TD = TallyDurationEnum.fromMinutes(minutes);
		result.header.rtdheader.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		return rows;
	}

	/** The column line of the last file read. */
	protected String[] columnNames;

	private void readHeaderLine(String line, TimeMarkFile.Header header) {
		int colon = line.indexOf(':');
		// Lines without a colon before the column line are ignored, as are keys not listed below.
		if (colon < 0) return;
		String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
		switch (key) {
		case "Data File": header.dataFile = value; break;
		// Slashes in the site code become dashes, so "12/A" becomes "12-A".
		case "Site Code": header.siteCode = value.replace('/', '-'); break;
		case "Sensor Layout": header.sensorLayout = value; break;
		case "Description": header.rtdheader.S.SL.addStationLabel(StationLabelElementField.description, value); break;
		case "Sensor Spacing":
			String[] parts = value.split("\\s+");
			double spacing = Double.parseDouble(parts[0]);
			// A unit starting with f (ft, feet) is converted, so "4 ft" gives 4 × METRES_PER_FOOT.
			// Any other unit, or none, is taken as metres already, so "1.2 m" gives 1.2.
			header.sensorSpacingMeters = parts.length > 1 && parts[1].toLowerCase().startsWith("f") ? spacing * RawFmtUtils.METRES_PER_FOOT : spacing;
			break;
		default:
		}
	}

	/** A date (d/m/y or m/d/y) and a time HH:mm[:ss[.hh]] in milliseconds; a month past 12 is refused. */
	protected long parseTime(String date, String time) throws Exception {
		int[] dmy = RawFmtUtils.splitInt(date, '/');
		// With ddmm, "05/03/2024" is 5 March; with MMDD it is 3 May. The year is always the third
		// part.
		int day = ddmm ? dmy[0] : dmy[1], month = ddmm ? dmy[1] : dmy[0];
		// A swapped order shows up only when the value read as month exceeds 12: "03/25/2024" read
		// day first gives month 25 and is refused, while "03/05/2024" is accepted either way.
		if (month < 1 || month > 12) throw new Exception("No month " + month + " in date " + date + ": check the day/month order (option F)");
		String[] hms = RawFmtUtils.split(time, ':');
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(dmy[2], month - 1, day, Integer.parseInt(hms[0]));
		long ms = gc.getTimeInMillis() + Integer.parseInt(hms[1]) * 60000L;
		// Seconds may carry a fraction: "07:10:02.25" adds 2,250 ms to 07:10.
		if (hms.length > 2) ms += Math.round(Double.parseDouble(hms[2]) * 1000);
		return ms;
	}
}
