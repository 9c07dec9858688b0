/*
 * Sorts records as they are added: tally records are set aside, every other record is kept in file
 * order, and lane sensor pulses are also listed on their own. Grouping the tallies by period is a
 * separate step. recomputeTrafficDataPeriods must run after the last add, with the header's from
 * date. Until it runs, getByPeriod returns an empty list, and after later adds it returns the old
 * grouping.
 */
package com.deus.wim.ird.ubf;

import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * The data records of a file. Binned records are kept apart and grouped by the period they
 * start; iterating gives the other records (vehicles and sensor pulses) in file order.
 */
public class UniversalBinRecordList implements Iterable<UniversalBinRecord> {
	private final List<UniversalBinRecord> records = new ArrayList<>();
	private final List<UniversalTallyRecord> tallies = new ArrayList<>();
	private final List<LaneSensorPulse> pulses = new ArrayList<>();
	private List<ByPeriod> byPeriod = new ArrayList<>();
	/**
	 * Sticky: it becomes true once any speed-by-length record has been added and never turns
	 * false.
	 */
	private boolean speedByLength;

	public void add(UniversalBinRecord r) {
		if (r instanceof UniversalTallyRecord) {
			tallies.add((UniversalTallyRecord)r);
			speedByLength |= r instanceof BinnedSpeedLengthClassData;
			return;
		}
		records.add(r);
		// Pulses also stay in records, so iteration still sees them in file order.
		if (r instanceof LaneSensorPulse) {
			pulses.add((LaneSensorPulse)r);
		}
	}

	public int numberOfRecords() {
		return records.size();
	}

	@Override
	public Iterator<UniversalBinRecord> iterator() {
		return records.iterator();
	}

	public boolean hasLaneSensorPulses() {
		return !pulses.isEmpty();
	}

	public List<LaneSensorPulse> getLaneSensorPulse() {
		return pulses;
	}

	public boolean hasSpeedByLength() {
		return speedByLength;
	}

	public List<ByPeriod> getByPeriod() {
		return byPeriod;
	}

	/** Groups the binned records by start time, from the given from date, in time order. */
	public void recomputeTrafficDataPeriods(long fromDate) {
		TreeMap<Long, ByPeriod> periods = new TreeMap<>();
		for (UniversalTallyRecord t : tallies) {
			long start = t.getStartTime(fromDate);
			// Records with the same start share one ByPeriod, and the TreeMap keeps the starts in
			// ascending order.
			periods.computeIfAbsent(start, ByPeriod::new).add(t);
		}
		// Replaces the previous grouping entirely, so calling this again after more adds rebuilds
		// it from all tallies.
		byPeriod = new ArrayList<>(periods.values());
	}

	public static class ByPeriod {
		private final long start;
		/** One set per interval length. */
		public final List<BySetInPeriod> binRecords = new ArrayList<>();

		ByPeriod(long start) {
			this.start = start;
		}

		/**
		 * A linear search over the interval lengths: a 15-minute and a 60-minute record that start
		 * at the same time end up in two sets of one ByPeriod, in the order they were first seen.
		 */
		void add(UniversalTallyRecord t) {
			for (BySetInPeriod set : binRecords) {
				if (set.intervalMinutes == t.intervalMinutes) {
					set.add(t);
					return;
				}
			}
			BySetInPeriod set = new BySetInPeriod(t.intervalMinutes);
			set.add(t);
			binRecords.add(set);
		}

		public GregorianCalendar getCalendar() {
			return TimeUtils.newCalendar(start);
		}
	}

	public static class BySetInPeriod extends ArrayList<UniversalTallyRecord> {
		final int intervalMinutes;

		BySetInPeriod(int intervalMinutes) {
			this.intervalMinutes = intervalMinutes;
		}
	}
}
