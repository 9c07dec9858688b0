/*
 * Holds what RTMSStatReader parses from an RTMS file: the sensor ID, the zone statistics and the
 * per-vehicle records. The zone range is widened through useZone as each item is added. toTallies
 * folds the statistics into hourly records sized from that range, so it must run after loading.
 * toVehicles hands the pv list back as is.
 */
package com.wellalin.traffic.codecs.iss;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * What an RTMS statistics file holds: the sensor's ID, one statistic per zone per message period,
 * and the per-vehicle (pv) records. Zones are the channels.
 */
public class RTMSFile {
	public static class Header {
		/**
		 * Set from the first message line only; SENSOR values on later message lines are ignored.
		 */
		String stationID;

		public String getStationID() {
			return stationID;
		}
	}

	/** One zone's line of one message: the period it covers and its volume, occupancy and speed. */
	public static class ZoneStat {
		public long time;
		public int periodMins, zone, volume;
		public double occupancyPct, speedKph;
	}

	public final Header header = new Header();
	public final List<ZoneStat> stats = new ArrayList<ZoneStat>();
	public final List<Vehicle> pvs = new ArrayList<Vehicle>();
	/** The lowest and highest zone seen in statistics or pv records. */
	public int minCh = Integer.MAX_VALUE, maxCh = Integer.MIN_VALUE;

	/**
	 * The limits start at the int extremes, so the first zone seen sets both; e.g. zones 3, 1, 4
	 * leave minCh 1 and maxCh 4.
	 */
	void useZone(int zone) {
		minCh = Math.min(minCh, zone);
		maxCh = Math.max(maxCh, zone);
	}

	/** The earliest message or pv time. */
	public long getStartDate() {
		// With no statistics and no pv records this stays Long.MAX_VALUE.
		long start = Long.MAX_VALUE;
		for (ZoneStat s : stats) start = Math.min(start, s.time);
		for (Vehicle v : pvs) start = Math.min(start, v.getTime());
		return start;
	}

	public int numberOfPv() {
		return pvs.size();
	}

	/**
	 * One record per hour for zones minCh to maxCh; a message period under an hour fills the
	 * sub-period its start falls in, an hourly one the hour's summary.
	 */
	public Collection<HourlyTallyRecord> toTallies() {
		TreeMap<Long, HourlyTallyRecord> hours = new TreeMap<Long, HourlyTallyRecord>();
		for (ZoneStat s : stats) {
			long hour = RawFmtUtils.trimHour(s.time).getTimeInMillis();
			// A record takes the period length of the first statistic that falls in its hour;
			// zones 1 to 4 give 4 channels starting at channel 1.
			HourlyTallyRecord htr = hours.computeIfAbsent(hour, h -> new HourlyTallyRecord(h, minCh, maxCh - minCh + 1, s.periodMins));
			HourlyTallyRecord.HourlyChannelTally hct = htr.getHourlyChannelTally(s.zone);
			// E.g. a 15-minute message starting at 08:45 fills sub-period 45 / 15 = 3 of its hour.
			WimnetTally t = hct.getNumberOfSubperiods() == 0 ? hct.getHourlySummary() : hct.getSubperiod(RawFmtUtils.getMinute(s.time) / htr.getSubPeriodMins());
			t.setVehCount(s.volume);
			t.setAvgOccupancyPct(s.occupancyPct);
			t.setAvgSpeed(s.speedKph);
		}
		return hours.values();
	}

	public List<Vehicle> toVehicles() {
		return pvs;
	}
}
