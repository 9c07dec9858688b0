/*
 * Builds a fixed grid of tallies for one hour. The constructor creates one HourlyChannelTally per
 * channel in a consecutive run, each with a summary and a number of sub-period tallies fixed by
 * subPeriodMins. Callers look a channel up by number and write into its summary or a sub-period.
 * Nothing is created later, so channels outside the run cannot be added.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One hour of counts for a run of channels: per channel an hourly summary and, when the counts are
 * kept in shorter periods, one tally per sub-period of subPeriodMins minutes.
 */
public class HourlyTallyRecord {
	public static class HourlyChannelTally {
		private int channel;
		private final WimnetTally summary;
		private final WimnetTally[] subperiods;

		HourlyChannelTally(int channel, int numberOfSubperiods) {
			this.channel = channel;
			summary = new WimnetTally(channel);
			subperiods = new WimnetTally[numberOfSubperiods];
			for (int i = 0; i < numberOfSubperiods; i++) subperiods[i] = new WimnetTally(channel);
		}

		public int getChannel() {
			return channel;
		}

		public void setChannel(int channel) {
			this.channel = channel;
			summary.setChannel(channel);
			// Every tally is renumbered along with the channel, so lookups by channel and the
			// tallies' own channels stay in step.
			for (WimnetTally t : subperiods) t.setChannel(channel);
		}

		public WimnetTally getHourlySummary() {
			return summary;
		}

		public WimnetTally getSubperiod(int period) {
			// period must be 0 to getNumberOfSubperiods() - 1. An hourly record has no
			// sub-periods, so callers check the count first.
			return subperiods[period];
		}

		public int getNumberOfSubperiods() {
			return subperiods.length;
		}
	}

	private final long hourStart;
	private final int subPeriodMins;
	private final List<HourlyChannelTally> channels = new ArrayList<HourlyChannelTally>();

	/**
	 * Channels firstChannel to firstChannel + numberOfChannels - 1; a subPeriodMins of 60 (or 0)
	 * keeps only the hourly summary.
	 */
	public HourlyTallyRecord(long hourStart, int firstChannel, int numberOfChannels, int subPeriodMins) {
		this.hourStart = hourStart;
		// Zero, negative and 60-or-more values all become 60.
		this.subPeriodMins = subPeriodMins > 0 && subPeriodMins < 60 ? subPeriodMins : 60;
		// A value of 15 gives 60 / 15 = 4 sub-periods and 5 gives 12, while 60 gives none.
		int subperiods = this.subPeriodMins < 60 ? 60 / this.subPeriodMins : 0;
		for (int c = 0; c < numberOfChannels; c++) channels.add(new HourlyChannelTally(firstChannel + c, subperiods));
	}

	public long getHourStart() {
		return hourStart;
	}

	public int getSubPeriodMins() {
		return subPeriodMins;
	}

	/** The tally of that channel, or null when the record has no such channel. */
	public HourlyChannelTally getHourlyChannelTally(int channel) {
		// The search is linear over channels kept in the order they were built.
		for (HourlyChannelTally t : channels)
			if (t.getChannel() == channel) return t;
		return null;
	}

	public Iterator<HourlyChannelTally> getHourlyChannelTallies() {
		return channels.iterator();
	}

	public List<HourlyChannelTally> getHourlyChannelTalliesAsList() {
		// This returns the record's own list, so changes to it change the record.
		return channels;
	}
}
