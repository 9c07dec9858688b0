/*
 * Collects everything decoded from one UBF file: setup records go into Setup, data records into a
 * UniversalBinRecordList and timestamp activations into their own list. Every part is created up
 * front and filled in place. A file whose loading stopped early therefore still yields usable,
 * possibly empty, parts, and error records why loading stopped.
 */
package com.deus.wim.ird.ubf;

import java.util.ArrayList;
import java.util.List;

/** What a UBF file holds: its setup, its data records and, in a timestamp file, its activations. */
public class UBFFileData {
	public final Setup ubfSetup = new Setup();
	public final UniversalBinRecordList ubfRecords = new UniversalBinRecordList();
	public final List<TimestampSensorActivation> sensorActivations = new ArrayList<>();
	/** Why loading stopped before the end of the file, or null. */
	public Exception error;

	public String getStationID() {
		// Reads through the header, so it returns null until the site id is set.
		return ubfSetup.header.siteId;
	}

	public static class Setup {
		public final TCCBinaryHeader header = new TCCBinaryHeader();
		/** Record type 2: the serial number string. */
		public final SerialNumber counterSerialNumber = new SerialNumber();
		/** Record type 3: name and u8 number of bins for the length, speed and axle bins. */
		public final BinDefinitions bds = new BinDefinitions();
		/** Record type 5: u8 lanes, then a u16 per-vehicle sensor spacing in cm for each; null when absent. */
		public OtherDataSystemSetup otherDataSystemSetup;
		/**
		 * getLaneConfiguration returns this list as is, so a loader adds lanes to it directly.
		 */
		private final List<LaneConfiguration> lanes = new ArrayList<>();

		public List<LaneConfiguration> getLaneConfiguration() {
			return lanes;
		}
	}

	public static class SerialNumber {
		public String serialValue;
	}

	public static class Bins {
		/**
		 * Starts as an empty string rather than null so that toString prints usable text before
		 * the definitions are read.
		 */
		public String name = "";
		public int totalNumber;

		@Override
		public String toString() {
			return name + " (" + totalNumber + ")";
		}
	}

	public static class BinDefinitions {
		public final Bins lengthBins = new Bins(), speedBins = new Bins(), axleBins = new Bins();

		@Override
		public String toString() {
			return "length " + lengthBins + ", speed " + speedBins + ", axle " + axleBins;
		}
	}

	public static class OtherDataSystemSetup {
		public LaneInfo[] laneInfo;
	}

	public static class LaneInfo {
		public int PerVehicleSensorSpacing_cm;
	}
}
