/*
 * Holds a midblock count sheet's per-channel interval counts and turns them into station header
 * fields and hourly records. Channels must be added with addChannel before readCounts, because
 * each row is read with one count column per channel already known. Counts are kept in a map
 * sorted by interval start. setHeader therefore takes the end time from the last key, and
 * toHourlyTallyRecords walks the intervals in time order. Both use intervalMins as the length of
 * every row's interval.
 */
package com.wellalin.traffic.codecs.swatalliance;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.StationLabelElementField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A midblock report's counts: the vehicles of each channel (a direction, or a lane going one way)
 * in each interval.
 */
public class SwatAllianceNormalTallyData {

	public static class Header {
		public String siteID, location;
		public long date;

		public String getStationID() {
			return siteID;
		}

		public long getDate() {
			return date;
		}
	}

	public final Header header = new Header();
	public int intervalMins = 60;
	/** The direction of channel c + 1 at index c. */
	private final List<Compass> channelDirs = new ArrayList<Compass>();
	/**
	 * Maps interval start in milliseconds to the counts by channel index; a later row with the
	 * same start replaces the earlier one.
	 */
	private final TreeMap<Long, int[]> counts = new TreeMap<Long, int[]>();

	/** Adds the next channel (from 1), going in that direction. */
	public void addChannel(Compass dir) {
		channelDirs.add(dir);
	}

	/**
	 * Reads one interval a row from firstRow: its start as a time of day on date in column A, then
	 * the count of each channel, up to a blank row or one reading "Total".
	 */
	public void readCounts(WorkSheet ws, int firstRow, long date) {
		for (int r = firstRow; ws.asString(0, r) != null && !ws.asString(0, r).equalsIgnoreCase("Total"); r++) {
			int[] byChannel = new int[channelDirs.size()];
			// Channel c's count is in column c + 1, since column 0 holds the time.
			for (int c = 0; c < byChannel.length; c++) byChannel[c] = ws.asInteger(c + 1, r);
			counts.put(date + ws.asTime(0, r), byChannel);
		}
	}

	/** The start of the first interval, or the report's date when it has none. */
	public long getStartDate() {
		return counts.isEmpty() ? header.date : counts.firstKey();
	}

	/**
	 * Sets the station ID and the end of the last interval, adds the channels, each in its place
	 * among those going its way, and the location as the description.
	 */
	public void setHeader(RawTrafficDataHeader h) {
		h.S.SI.set(header.getStationID());
		// Example: a last interval starting at 23:00 with intervalMins 60 ends 3,600,000 ms later,
		// at midnight. With no counts, the end time is left unset.
		if (!counts.isEmpty()) h.S.SR.setEndTime(counts.lastKey() + intervalMins * 60000L);
		for (int c = 0; c < channelDirs.size(); c++) {
			ChannelData ch = h.S.addChannel(c + 1);
			ch.to1.setDir(ChannelDirEnum.fromCode(channelDirs.get(c).code()));
			// The lane is how many channels up to and including this one go the same way, so
			// directions N, S, N give lanes 1, 1, 2.
			ch.to1.lane = ChannelLaneData.fromCode(Collections.frequency(channelDirs.subList(0, c + 1), channelDirs.get(c)));
		}
		if (header.location != null) h.S.SL.addStationLabel(StationLabelElementField.description, header.location);
	}

	/** Adds a record per hour (in order) holding each channel's count of each interval. */
	public void toHourlyTallyRecords(List<HourlyTallyRecord> result) {
		HourlyTallyRecord hour = null;
		for (Map.Entry<Long, int[]> e : counts.entrySet()) {
			long hourStart = RawFmtUtils.trimHour(e.getKey()).getTimeInMillis();
			// Entries come in ascending time, so a change of hour start opens the next record and
			// each hour gets exactly one record.
			if (hour == null || hour.getHourStart() != hourStart) result.add(hour = new HourlyTallyRecord(hourStart, 1, channelDirs.size(), intervalMins));
			for (int c = 0; c < e.getValue().length; c++) {
				HourlyTallyRecord.HourlyChannelTally hct = hour.getHourlyChannelTally(c + 1);
				// The sub-period index is the offset into the hour divided by the interval length:
				// 07:45 with 15-minute intervals gives 2,700,000 / 900,000 = 3. A record with no
				// sub-periods takes the count in its hourly summary instead.
				WimnetTally t = hct.getNumberOfSubperiods() == 0 ? hct.getHourlySummary() : hct.getSubperiod((int) ((e.getKey() - hourStart) / (intervalMins * 60000L)));
				t.setVehCount(e.getValue()[c]);
			}
		}
	}
}
