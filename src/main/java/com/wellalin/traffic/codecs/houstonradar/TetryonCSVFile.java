/*
 * Holds one decoded Tetryon CSV. The decoder fills header and body and calls getLane for each
 * record. getLane creates each lane and direction pair the first time it is seen, then renumbers
 * every channel so the IDs follow the map's order. Records share these lane objects, so their
 * channel IDs stay current as new pairs appear.
 */
package com.wellalin.traffic.codecs.houstonradar;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * A Tetryon raw data CSV file: one record per vehicle, and the lane and direction pairs seen.
 */
public class TetryonCSVFile {
	public final File source;
	public final Header header = new Header();
	public final List<TetryonCSVRecord> body = new ArrayList<TetryonCSVRecord>();
	/**
	 * Keys are "direction, tab, lane" compared as text, and tab sorts below any letter or digit,
	 * so all of N's lanes come before NE's.
	 */
	private final TreeMap<String, LaneDirectionRecord> lanes = new TreeMap<String, LaneDirectionRecord>();

	public TetryonCSVFile(File source) {
		this.source = source;
	}

	/** The lane and direction pairs, ordered by direction then lane; channels are numbered 1, 2, … in that order. */
	public Collection<LaneDirectionRecord> laneIDs() {
		return lanes.values();
	}

	/** The end of the hour that holds the last record. */
	public long getEndHour() {
		// Needs at least one record, which the decoder ensures by throwing on an empty body; a
		// last record at 08:47 gives 09:00.
		return RawFmtUtils.trimHour(body.get(body.size() - 1).time).getTimeInMillis() + RawFmtUtils.MSEC_IN_HOUR;
	}

	LaneDirectionRecord getLane(int lane, String direction) {
		LaneDirectionRecord result = lanes.get(direction + '\t' + lane);
		if (result == null) {
			result = new LaneDirectionRecord(lane, direction);
			lanes.put(direction + '\t' + lane, result);
			int channelID = 1;
			// Renumbers from 1 in key order: with N and S present as 1 and 2, adding E makes E 1,
			// N 2 and S 3.
			for (LaneDirectionRecord ld : lanes.values()) ld.channelID = channelID++;
		}
		return result;
	}

	public static class Header {
		String stationID;
		long startHour;

		/** The LocationNo of the first record. */
		public String getStationID() {
			return stationID;
		}

		/** The start of the hour that holds the first record. */
		public Calendar getStartDate() {
			return RawFmtUtils.newGregorianCalendar(startHour);
		}
	}

	public static class LaneDirectionRecord {
		public final int Lane;
		public final String Direction;
		private int channelID;

		LaneDirectionRecord(int lane, String direction) {
			Lane = lane;
			Direction = direction;
		}

		public int getChannelID() {
			return channelID;
		}

		@Override
		public String toString() {
			return "Lane " + Lane + " " + Direction;
		}
	}

	public static class TetryonCSVRecord {
		public int ID;
		public LaneDirectionRecord LaneDirection;
		public int SpeedKph;
		public int LengthCm;
		long time;

		public Calendar getTime() {
			return RawFmtUtils.newGregorianCalendar(time);
		}
	}
}
