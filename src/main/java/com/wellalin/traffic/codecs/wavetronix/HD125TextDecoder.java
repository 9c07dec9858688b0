/*
 * Reads a sensor interval log in two passes. load sorts each line into the header map or an
 * Interval, tracking the lowest and highest lane and the widest class list. toHours then files
 * every Interval into the HourlyTallyRecord of its clock hour. The header is completed only after
 * all lines are read, so IntervalMinutes may appear anywhere in the file. toHours relies on the
 * lane range and interval length being final before it builds any record.
 */
package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads a Wavetronix SmartSensor HD (HD125) text log. The file starts with Key=Value lines
 * (FileVersion, FirmwareVersion, SerialNumber, StationID, IntervalMinutes, ...); every other
 * non-empty line is one interval of one lane:
 *
 * <pre>
 * yyyy-MM-dd HH:mm:ss,lane,volume,average speed (kph),occupancy (%)[,count of class 0,count of class 1,...]
 * </pre>
 *
 * The time is the start of the interval. Intervals are gathered into one hourly record per clock
 * hour, each lane's interval becoming the tally of its sub-period (of the hour, in an hourly log).
 */
public class HD125TextDecoder {

	public static class HD125Header {
		public final TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public String SERIALNUMBER;
		/**
		 * This default is used when the log has no IntervalMinutes key; 60 gives one tally per
		 * hour with no sub-periods.
		 */
		public int intervalMinutes = 60;

		/** StationID when the log names one, else the serial number. */
		public String getStationID() {
			String id = values.get("StationID");
			return id != null ? id : SERIALNUMBER;
		}
	}

	public static class HD125Data {
		public final HD125Header header = new HD125Header();
		/** One HourlyTallyRecord per hour, in time order. */
		public final List<HourlyTallyRecord> hours = new ArrayList<HourlyTallyRecord>();
		/**
		 * Both start at the opposite extremes so the first interval line sets them; they stay
		 * there when the log has no interval lines.
		 */
		public int MinChannelID = Integer.MAX_VALUE, MaxChannelID = Integer.MIN_VALUE;
		/** The number of class columns: classes 0 to MaxClassID - 1. */
		public int MaxClassID;

		public boolean hasClasses() {
			return MaxClassID > 0;
		}
	}

	private static class Interval {
		long time;
		int lane, volume;
		double speed, occupancy;
		int[] classes;
	}

	public HD125Data load(File input) throws Exception {
		HD125Data result = new HD125Data();
		List<Interval> intervals = new ArrayList<Interval>();
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			int lineNumber = 0;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lineNumber++;
				line = line.trim();
				// Blank lines are still counted, so line numbers in error messages match the file.
				if (line.isEmpty()) continue;
				int eq = line.indexOf('=');
				// A key line has '=' after its first character and no comma; any comma makes it an
				// interval line.
				if (eq > 0 && line.indexOf(',') < 0) {
					result.header.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
					continue;
				}
				String[] f = RawFmtUtils.split(line, ',');
				if (f.length < 5) throw new Exception("Interval line " + lineNumber + " has fewer than 5 fields: " + line);
				Interval iv = new Interval();
				iv.time = sdf.parse(f[0]).getTime();
				iv.lane = Integer.parseInt(f[1]);
				iv.volume = Integer.parseInt(f[2]);
				iv.speed = Double.parseDouble(f[3]);
				iv.occupancy = Double.parseDouble(f[4]);
				// Fields after the fifth are class counts, so a five-field line gives an empty
				// class array.
				iv.classes = new int[f.length - 5];
				for (int c = 0; c < iv.classes.length; c++) iv.classes[c] = Integer.parseInt(f[5 + c]);
				intervals.add(iv);
				result.MinChannelID = Math.min(result.MinChannelID, iv.lane);
				result.MaxChannelID = Math.max(result.MaxChannelID, iv.lane);
				result.MaxClassID = Math.max(result.MaxClassID, iv.classes.length);
			}
		}
		result.header.SERIALNUMBER = result.header.values.get("SerialNumber");
		String interval = result.header.values.get("IntervalMinutes");
		// A non-numeric IntervalMinutes throws and stops the load.
		if (interval != null) result.header.intervalMinutes = Integer.parseInt(interval);
		toHours(result, intervals);
		return result;
	}

	private void toHours(HD125Data result, List<Interval> intervals) {
		// The map is keyed by hour start, so hours come out in time order whatever order the lines
		// had.
		TreeMap<Long, HourlyTallyRecord> byHour = new TreeMap<Long, HourlyTallyRecord>();
		// There is one channel per lane number from the lowest to the highest seen. Lanes 1 and 3
		// give three channels, with lane 2 left at zero counts. With no interval lines the loop
		// below never runs and no record is built.
		int lanes = result.MaxChannelID - result.MinChannelID + 1;
		for (Interval iv : intervals) {
			long hour = TimeUtils.resetHour(TimeUtils.newCalendar(iv.time));
			HourlyTallyRecord htr = byHour.get(hour);
			if (htr == null) {
				htr = new HourlyTallyRecord(hour, result.MinChannelID, lanes, result.header.intervalMinutes);
				byHour.put(hour, htr);
			}
			HourlyTallyRecord.HourlyChannelTally hct = htr.getHourlyChannelTally(iv.lane);
			// In a 15-minute log, an interval starting at minute 45 goes to sub-period 45 / 15 =
			// 3, the fourth of four. In an hourly log the record has no sub-periods and the hourly
			// summary is used.
			WimnetTally t = hct.getNumberOfSubperiods() > 0 ? hct.getSubperiod(TimeUtils.getMinute(iv.time) / result.header.intervalMinutes) : hct.getHourlySummary();
			// Values are set, not added, so a second line for the same lane and slot replaces the
			// first.
			t.setVehCount(iv.volume);
			t.setAvgSpeed(iv.speed);
			t.setAvgOccupancyPct(iv.occupancy);
			t.setVehClassCounts(iv.classes, 0);
		}
		result.hours.addAll(byHour.values());
	}
}
