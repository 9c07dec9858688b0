/*
 * Turns a per-vehicle intersection export into turning-movement counts. load finds the time,
 * approach and movement columns by name and makes one ExitEvent per complete line, with the entry
 * leg as the opposite of the travel direction. AutoscopeTMData then bins the events into fixed
 * periods, either to report the starting hour or to build a TurningMovementData.
 */
package com.wellalin.traffic.codecs.rythm;

import com.vaultagemedia.apputils.CopyUtils;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.processor.TurningMovementData;

import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads an Autoscope intersection CSV export: a column line naming at least Date-UTC, ApproachType
 * and Movement (other columns, such as SecondsSinceLastExit, are not used), then one line per
 * vehicle leaving the intersection. Date-UTC is "yyyy-MM-dd HH:mm:ss.SSS" (or a T in the middle),
 * kept as the wall-clock time of the counts; ApproachType is the way the vehicle headed as it
 * came in, such as "Northbound"; Movement is Left, Thru, Right or U-Turn.
 */
public class InsyncCSVDecoder {

	public AutoscopeTMData load(File input) throws Exception {
		// Reads every line of the file at once.
		List<String> lines = CopyUtils.loadStrings(input, Integer.MAX_VALUE);
		List<String> columns = Arrays.asList(RawFmtUtils.split(lines.get(0), ','));
		// Only the Movement column is checked. The other two are assumed present, and a missing
		// one makes indexing fail on the first data line.
		int time = columns.indexOf("Date-UTC"), approach = columns.indexOf("ApproachType"), movement = columns.indexOf("Movement");
		if (movement < 0) throw new IOException("No Movement column in " + input.getName());
		AutoscopeTMData result = new AutoscopeTMData();
		for (String line : lines.subList(1, lines.size())) {
			String[] f = RawFmtUtils.split(line, ',');
			// Lines with fewer fields than the column line, such as blank ones, are skipped.
			if (f.length < columns.size()) continue;
			ExitEvent e = new ExitEvent();
			// A 19-character time lacks milliseconds, so ".000" is appended to reach the
			// 23-character form the parser takes.
			e.time = RawFmtUtils.parseUniversalDateTime23(f[time].length() == 19 ? f[time] + ".000" : f[time]);
			// A vehicle heading north came in by the south leg; an unknown approach gives leg 0
			// and is refused below.
			e.leg = ChannelDirEnum.fromCode(Compass.fromString(f[approach]).code()).getOppositeDir().getCode();
			e.movement = TurningMovementData.Movement.fromString(f[movement]);
			if (e.leg == 0 || e.movement == null) throw new IOException("Unknown approach or movement: " + line);
			result.events.add(e);
		}
		// An empty export is refused, so the start-time and period code below always has at least
		// one event.
		if (result.events.isEmpty()) throw new IOException("No vehicles in " + input.getName());
		return result;
	}

	/** One vehicle through the intersection: when, the leg it came in by, and its movement. */
	static class ExitEvent {
		long time;
		int leg;
		TurningMovementData.Movement movement;
	}

	public static class AutoscopeTMData {
		final List<ExitEvent> events = new ArrayList<ExitEvent>();

		/** The start of the hour of the first vehicle. */
		public long getStartTime() {
			long first = Long.MAX_VALUE;
			for (ExitEvent e : events) first = Math.min(first, e.time);
			// The earliest event, not the first line, is cut to its hour.
			return RawFmtUtils.trimHour(first).getTimeInMillis();
		}

		/**
		 * Counts the vehicles by turn in periods of intervalMins, from the first vehicle's period to
		 * the last one's, periods without vehicles included. The counts have numberOfClasses
		 * classes; the export tells no class, so every vehicle counts in the first.
		 */
		public TurningMovementData toTMD(int intervalMins, int numberOfClasses) {
			TurningMovementData tmd = new TurningMovementData(intervalMins);
			long msecs = intervalMins * 60000L, first = Long.MAX_VALUE, last = Long.MIN_VALUE;
			for (ExitEvent e : events) {
				// Floors each time to a multiple of the interval since the epoch. With 15 minutes,
				// a vehicle at 07:22:10 falls in the 07:15 period.
				first = Math.min(first, e.time - Math.floorMod(e.time, msecs));
				last = Math.max(last, e.time);
			}
			// Adds every period from the first to the one holding the last vehicle, so empty
			// periods are kept and the list is gap-free.
			for (long t = first; t <= last; t += msecs) tmd.addTimePeriod(t);
			for (ExitEvent e : events) {
				// Finds the period by position, which relies on the periods being kept in the
				// order added. With first at 07:00 and 15-minute periods, a 07:40 vehicle gives
				// index 2.
				TurningMovementData.TimePeriod tp = tmd.getAllTimePeriods().get((int) ((e.time - first) / msecs));
				// Each vehicle adds 1 to class 0.
				tmd.addTMCount(tp, e.leg, e.movement.destination(e.leg), 0, numberOfClasses, 1);
			}
			return tmd;
		}
	}
}
