/*
 * Holds what ViperBinary2.read decodes: the header, the lane settings and the vehicles, all filled
 * in place through the final fields.
 */
package com.deus.wim.viper.decoder2;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a Viper binary 2 file: site header, lane settings and vehicles.
 */
public class ViperBinary2FileData {
	public static class Header {
		public long Site_Number;
		public String Site_Reference;
		/** Bit 0: surface temperature recorded. */
		public int Flags;
	}

	public static class LaneSettingData {
		/** Logical lane, as in LaneVBV.Lane. */
		public int LogicalLane;
		/** Lane number within the lane's direction, 1 nearest the kerb. */
		public int laneID;
		/** Compass direction of travel, such as "N" or "SW". */
		public String LaneDirection;
	}

	public static class LaneSettings {
		/**
		 * Package-private, so the reader adds settings in file order and callers look them up
		 * through getLane.
		 */
		final List<LaneSettingData> lanes = new ArrayList<LaneSettingData>();

		/** The setting of a logical lane, or null. */
		public LaneSettingData getLane(int logicalLane) {
			// Searches the list in order, so when two settings share a logical lane the earlier
			// one is returned.
			for (LaneSettingData l : lanes) {
				if (l.LogicalLane == logicalLane) {
					return l;
				}
			}
			return null;
		}
	}

	public final Header header = new Header();
	public final LaneSettings laneSettings = new LaneSettings();
	public final List<LaneVBV> laneVehicles = new ArrayList<LaneVBV>();

	public boolean hasTemperature() {
		// Bit 0 of Flags; read checks it to decide whether each vehicle record carries a
		// temperature.
		return (header.Flags & 1) != 0;
	}
}
