/*
 * load groups the volume lines of a combined file by site into CombinedRecs, one Rec per line. A
 * Rec keys each volume by its column position as the detector number. getChannelsForIntersection
 * then adds up each detector's volumes over all records.
 */
package com.deus.wim.scats;

import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads a combined SCATS volume text file, several intersections in one file. Each volume line is
 * <pre>d,v,site,yyyy-MM-dd HH:mm,periodMinutes,volume of detector 1,volume of detector 2,...</pre>
 * An empty field means the detector has no value in that period. Lines of other types are skipped.
 */
public class SCATSCombinedTextFileReader {

	public static class Rec {
		private final long time;
		private final Map<Integer, Integer> values = new TreeMap<>();

		Rec(long time) { this.time = time; }

		public long getHourStart() { return TimeUtils.resetHour(TimeUtils.newCalendar(time)); }
		public int getMinuteStart() { return TimeUtils.getMinute(time); }
		public boolean hasChannelValue(int channelID) { return values.containsKey(channelID); }
		/**
		 * Unboxing throws NullPointerException for a channel with no value, so call
		 * hasChannelValue first.
		 */
		public int getChannelValue(int channelID) { return values.get(channelID); }
	}

	public static class CombinedRecs {
		public final List<Rec> recs = new ArrayList<>();
		/**
		 * Each volume line sets this, so the last line of the site decides it.
		 */
		private int periodMins;

		/** Midnight of the day of the first record. */
		public long getDayStart() { long t = recs.get(0).time; return t - t % RawFmtUtils.MSEC_IN_DAY; }
		public int getPeriodMins() { return periodMins; }

		/**
		 * Detectors that have a value in any record; without zero channels only those whose
		 * volumes add up to more than 0.
		 */
		public Integer[] getChannelsForIntersection(boolean useChannelsWithZeroData) {
			// Detectors with a value in any record get a total, so an empty field is left out and
			// does not count as 0.
			TreeMap<Integer, Integer> totals = new TreeMap<>();
			for (Rec r : recs) {
				for (Map.Entry<Integer, Integer> e : r.values.entrySet()) totals.merge(e.getKey(), e.getValue(), Integer::sum);
			}
			TreeSet<Integer> result = new TreeSet<>();
			for (Map.Entry<Integer, Integer> e : totals.entrySet()) {
				// A detector that had values totalling 0 is kept only when zero channels are asked
				// for.
				if (useChannelsWithZeroData || e.getValue() > 0) result.add(e.getKey());
			}
			return result.toArray(new Integer[0]);
		}
	}

	public Map<Integer, CombinedRecs> load(File input) throws Exception {
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm");
		Map<Integer, CombinedRecs> result = new TreeMap<>();
		for (String line : Files.readAllLines(input.toPath())) {
			if (!line.startsWith("d,v,")) continue;
			// The limit -1 keeps trailing empty fields, so the field count stays the same on every
			// line.
			String[] f = line.split(",", -1);
			int site = Integer.parseInt(f[2].trim());
			CombinedRecs day = result.computeIfAbsent(site, k -> new CombinedRecs());
			day.periodMins = Integer.parseInt(f[4].trim());
			// The time is parsed in the time zone of the format from TimeUtils.
			Rec rec = new Rec(sdf.parse(f[3].trim()).getTime());
			for (int i = 5; i < f.length; i++) {
				// The first volume is field 5, so its detector number is 5 - 4 = 1.
				if (!f[i].isBlank()) rec.values.put(i - 4, Integer.parseInt(f[i].trim()));
			}
			day.recs.add(rec);
		}
		return result;
	}
}
