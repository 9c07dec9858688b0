/*
 * Holds what was decoded for one channel and period, filled in by setters in any order. Every
 * setter except setChannel and setTime also marks the tally as holding data. That is how hasData
 * tells a tally given a zero count apart from one never touched. Averages that were never measured
 * stay at -1, and class and speed counts start as empty arrays rather than null.
 */
package com.wellalin.traffic.common;

/**
 * The counts of one channel over one period as the codec libraries decode them: vehicle count,
 * counts by class, average speed and occupancy, and optional length bins.
 */
public class WimnetTally {
	/** Counts per length bin. */
	public static class LengthTallies {
		/**
		 * Sized once by the constructor; a bin outside 0 to numberOfBins - 1 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private final int[] counts;

		public LengthTallies(int numberOfBins) {
			counts = new int[numberOfBins];
		}

		public int getNumberOfBins() {
			return counts.length;
		}

		public int getCount(int bin) {
			return counts[bin];
		}

		public void setCount(int bin, int count) {
			counts[bin] = count;
		}
	}

	private int channel;
	private int vehCount;
	private int[] classCounts = new int[0];
	/**
	 * -1 marks an average that was never set, and the getters return it as is.
	 */
	private double avgSpeedKph = -1, avgOccupancyPct = -1;
	private LengthTallies lengthTallies;
	private long time;
	private int[] speedCounts = new int[0];
	/**
	 * Set by every count or measure setter and never cleared, not even by setVehClassCounts.
	 */
	private boolean counted;

	public WimnetTally(int channel) {
		this.channel = channel;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getVehCount() {
		return vehCount;
	}

	public void setVehCount(int count) {
		vehCount = count;
		counted = true;
	}

	public void addVehCount(int count) {
		vehCount += count;
		counted = true;
	}

	/** Counts by class ID; classCounts[i] is the count of class firstClassID + i. */
	public void setVehClassCounts(int[] counts, int firstClassID) {
		// Emptied first so the shared add routine rebuilds the array instead of summing into the
		// old counts.
		classCounts = new int[0];
		addVehClassCounts(counts, firstClassID);
	}

	public void addVehClassCounts(int[] counts, int firstClassID) {
		// Grows the array to reach the highest class ID given and keeps earlier counts: for
		// firstClassID 1 and twelve counts it becomes 13 long, and slot 0 stays 0.
		if (classCounts.length < firstClassID + counts.length) classCounts = java.util.Arrays.copyOf(classCounts, firstClassID + counts.length);
		// Adds rather than overwrites, so two calls over the same classes sum them.
		for (int i = 0; i < counts.length; i++) classCounts[firstClassID + i] += counts[i];
		counted = true;
	}

	/** Counts indexed by class ID. */
	public int[] getVehClassCounts() {
		// Returns the tally's own array, so a change a caller makes to it shows in the tally.
		return classCounts;
	}

	/** True once anything was counted or measured in the tally, even a count of 0. */
	public boolean hasData() {
		return counted;
	}

	/** Average speed in kph, or -1 when not measured. */
	public double getAvgSpeed() {
		return avgSpeedKph;
	}

	public void setAvgSpeed(double kph) {
		avgSpeedKph = kph;
		counted = true;
	}

	/** Average occupancy in percent, or -1 when not measured. */
	public double getAvgOccupancyPct() {
		return avgOccupancyPct;
	}

	public void setAvgOccupancyPct(double pct) {
		avgOccupancyPct = pct;
		counted = true;
	}

	public boolean hasLengthTallies() {
		return lengthTallies != null;
	}

	public LengthTallies getLengthTallies() {
		return lengthTallies;
	}

	public void setLengthTallies(LengthTallies lengthTallies) {
		this.lengthTallies = lengthTallies;
		counted = true;
	}

	/** The start of the tally's period in milliseconds, 0 when not set. */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/** Counts per speed bin, empty when speeds are not binned. */
	public int[] getSpeedCounts() {
		return speedCounts;
	}

	public void setSpeedCounts(int[] speedCounts) {
		this.speedCounts = speedCounts;
		counted = true;
	}

	private int axleCount;

	/** The number of axles counted, 0 when axles are not counted. */
	public int getAxleCount() {
		return axleCount;
	}

	public void addAxleCount(int count) {
		axleCount += count;
		counted = true;
	}
}
