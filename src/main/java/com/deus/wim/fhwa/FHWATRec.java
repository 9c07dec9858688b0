/*
 * Holds counts by speed bin for one station, direction, lane and hour, filled through its fields
 * and setters instead of being parsed from a line. The bins are fixed 5 mph steps from 0, reported
 * in km/h. The array holds 15 bins unless setNumberOfSpeedBins replaces it.
 */
package com.deus.wim.fhwa;

import geocounts.traffic.formats.RawFmtUtils;

/**
 * A speed record: counts by speed bin for one station, direction, lane and hour. The bins are
 * 5 mph wide, the first starting at 0.
 */
public class FHWATRec extends FHWACardRecord {

	/** The code of column 22: how the first speed bin is defined. */
	public enum DefinitionofFirstSpeedBin {
		/** '0': the first bin starts at 0 mph. */
		fromZero('0');

		private final char code;

		DefinitionofFirstSpeedBin(char code) {
			this.code = code;
		}

		public static DefinitionofFirstSpeedBin decode(char code) {
			for (DefinitionofFirstSpeedBin d : values()) {
				// Any code other than '0' throws IllegalArgumentException.
				if (d.code == code) return d;
			}
			throw new IllegalArgumentException("Unknown definition of the first speed bin: '" + code + "'");
		}
	}

	/**
	 * Bin i covers i × 5 to (i + 1) × 5 mph, so bin 2 covers 10 to 15 mph; the getters give the
	 * bounds in km/h.
	 */
	private static final double STEP_KPH = 5 * RawFmtUtils.KPH_PER_MPH;

	public int[] speedBins = new int[15];

	public FHWATRec() {
	}

	public int getNumbetOfSpeedBins() {
		return speedBins.length;
	}

	public void setNumberOfSpeedBins(int n) {
		// Replaces the array, so any counts already in it are lost.
		speedBins = new int[n];
	}

	public double getStepKPH() {
		return STEP_KPH;
	}

	public double getStartOfFirstBinKPH() {
		return 0;
	}
}
