/*
 * Collects one decoded TimeMark export: the header fields and the station/tally header built while
 * reading, the interval tallies, and the vehicle records. It also keeps the direction list that
 * turns direction names into channel numbers. Decoders fill one instance during a load, and every
 * call to getChannelFromDir may grow dirs.
 */
package com.wellalin.traffic.codecs.timemark;

import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoded TimeMark text export: its header, the interval tallies (volume files) and the vehicles
 * (per-vehicle files). Directions are kept in the order first met; direction i (from 0) is channel
 * i + 1.
 */
public class TimeMarkFile {
	public static class Header {
		/** The "Data File:" name, the "Site Code:" and the "Sensor Layout:" text. */
		public String dataFile, siteCode, sensorLayout;
		/** The first interval's or vehicle's time. */
		public long startDate;
		/** "Sensor Spacing:" in metres; 0 when not given. */
		double sensorSpacingMeters;
		/** The station and tally sections the decoder built: channels, labels, tally fields. */
		public final RawTrafficDataHeader rtdheader = new RawTrafficDataHeader();

		public double getSensorSpacingMeters() {
			return sensorSpacingMeters;
		}
	}

	public final Header header = new Header();
	public final List<VehicleTallyRec> tallies = new ArrayList<VehicleTallyRec>();
	/**
	 * Package-private so the decoder adds to it directly; vehicles() hands out this same list.
	 */
	final List<TimeMarkVehicleRecord> vehicles = new ArrayList<TimeMarkVehicleRecord>();
	private final List<String> dirs = new ArrayList<String>();

	public List<TimeMarkVehicleRecord> vehicles() {
		return vehicles;
	}

	public List<String> getDirs() {
		return dirs;
	}

	/** The channel of the direction, adding the direction if it is new. */
	public Integer getChannelFromDir(String dir) {
		if (!dirs.contains(dir)) dirs.add(dir);
		// Directions "NB", "SB", "NB" give channels 1, 2, 1. Names are matched exactly, so "nb"
		// and "NB" become two channels.
		return dirs.indexOf(dir) + 1;
	}
}
