/*
 * Reads a sensor setup file into a case-insensitive key map and a Station summary, then copies
 * them into a raw data header. load must run before setHeader, which reads both station and the
 * per-lane keys left in values. The lane keys are not copied into Station; they are looked up by
 * name when the channels are built.
 */
package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.common.Compass;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.StationLabelElementField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.TreeMap;

/**
 * A Wavetronix SmartSensor HD setup file (.ssc): Key=Value lines. Read keys: FileVersion,
 * FirmwareVersion, SerialNumber, StationID, Description, Latitude, Longitude, LaneCount, and per
 * lane n (from 1) LaneNDirection (a compass point such as N or Southbound) and LaneNDescription.
 * Key case is ignored; other keys are kept but not used.
 */
public class ConfigDataFile {
	public static class Station {
		public String ID;
		public String description;
		public String serialNumber;
		public String firmwareVersion;
		public double[] latLng;
		public int laneCount;
	}

	public final Station station = new Station();
	/**
	 * Case-insensitive ordering makes stationid and StationID the same key, and when both appear
	 * the later value wins.
	 */
	public final TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public void load(File input) throws Exception {
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				int eq = line.indexOf('=');
				// Each line is split at the first '=', so values may contain '='. Lines without
				// one, or starting with it, are skipped.
				if (eq > 0) values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		station.ID = values.get("StationID");
		// This is checked after the whole file is read, so StationID may appear on any line.
		if (station.ID == null) throw new Exception("Setup file has no StationID");
		station.description = values.get("Description");
		station.serialNumber = values.get("SerialNumber");
		station.firmwareVersion = values.get("FirmwareVersion");
		// A position is kept only when both coordinates are present, and a non-numeric one throws.
		if (values.containsKey("Latitude") && values.containsKey("Longitude"))
			station.latLng = new double[] { Double.parseDouble(values.get("Latitude")), Double.parseDouble(values.get("Longitude")) };
		// Without LaneCount the station has 0 lanes and setHeader adds no channels.
		station.laneCount = Integer.parseInt(values.getOrDefault("LaneCount", "0"));
	}

	/** Sets the station's serial, description, firmware version, position and one channel per lane. */
	public void setHeader(RawTrafficDataHeader header) {
		// Each item is written only when the setup file gave it; station.ID is not written here.
		if (station.serialNumber != null) header.S.SN.add(station.serialNumber);
		if (station.description != null) header.S.SL.addStationLabel(StationLabelElementField.description, station.description);
		if (station.firmwareVersion != null) header.S.SE.addStationRec(EquipmentStationElementField.counterversion, station.firmwareVersion);
		if (station.latLng != null) header.S.SG.setLatLng(station.latLng);
		for (int lane = 1; lane <= station.laneCount; lane++) {
			ChannelData ch = header.S.addChannel(lane);
			// A missing or unreadable LaneNDirection gives Compass.UNKNOWN, whose code 0 is passed
			// on; Southbound gives S, code 5.
			ch.to1.setDir(ChannelDirEnum.fromCode(Compass.fromString(values.get("Lane" + lane + "Direction")).code()));
			// Channel numbers equal lane numbers, from 1 to laneCount.
			ch.to1.lane = ChannelLaneData.fromCode(lane);
			String desc = values.get("Lane" + lane + "Description");
			if (desc != null) header.S.SL.addChannelLabel(lane, StationLabelElementField.description, desc);
		}
	}
}
