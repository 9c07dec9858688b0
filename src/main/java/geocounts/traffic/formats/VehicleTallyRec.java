/*
 * Holds one channel's counts for one tally period, grouped into nested holders: a traffic
 * monitoring summary, class counts that grow to fit the highest class ID set, speed and length bin
 * arrays, a speed-by-length matrix with a text form, and named extra values. The real start and
 * end of the period are worked out from time, period and the duration. getTime returns that start,
 * so sorting by time orders tallies by when their period began.
 */
package geocounts.traffic.formats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The counts of one channel over one tally period. With period 0, time is the start of the tally;
 * with a period from 1, time lies in the hour and period numbers the sub-period within it, of the
 * tally duration the record was created with.
 */
public class VehicleTallyRec implements TimedObject {
	/** The traffic monitoring summary of the tally. */
	public static class TrafficMonitoring {
		public int totalMotorized, totalPedestrians, totalBikes, totalAxles;
		public double avgSpeedKph, occupancyPct;
		public int countaccuracy;
	}

	/** Counts by vehicle class, indexed by class ID; grows as classes are set. */
	public static class ClassCounts {
		private int[] counts = new int[0];

		public void set(int classID, int count) {
			grow(classID);
			counts[classID] = count;
		}

		public void add(int classID, int count) {
			grow(classID);
			counts[classID] += count;
		}

		public int get(int classID) {
			// IDs past the end read as 0, so reading never grows the array.
			return classID < counts.length ? counts[classID] : 0;
		}

		public int length() {
			return counts.length;
		}

		public int[] toArray() {
			// A copy, so changes to it leave the counts untouched.
			return counts.clone();
		}

		private void grow(int classID) {
			// Grows to exactly classID + 1 entries, zero-filled: setting class 12 on an empty
			// array gives 13 slots.
			if (classID >= counts.length) counts = java.util.Arrays.copyOf(counts, classID + 1);
		}
	}

	/** Named values outside the standard fields, such as a logger's own diagnostics. */
	public static class UserDefined {
		public final Map<String, Double> values = new LinkedHashMap<String, Double>();

		public void setValue(String name, double value) {
			values.put(name, value);
		}
	}

	/** Counts by speed bin (rows) and length bin (columns). */
	public static class SpeedByLength {
		private int[][] data = new int[0][];

		public void setSize(int speedBins, int lengthBins) {
			data = new int[speedBins][lengthBins];
		}

		public int[] getData(int speedBin) {
			return data[speedBin];
		}

		public boolean isEmpty() {
			return data.length == 0;
		}

		/** Rows separated by '/', counts by ','. */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int s = 0; s < data.length; s++) {
				if (s > 0) sb.append('/');
				// Example: rows {1,2} and {3} give "1,2/3"; an empty matrix gives an empty string.
				for (int l = 0; l < data[s].length; l++) sb.append(l > 0 ? "," : "").append(data[s][l]);
			}
			return sb.toString();
		}

		public void fromString(String text) {
			String[] rows = text.split("/");
			// Row lengths follow the text, so rows may differ in length.
			data = new int[rows.length][];
			for (int s = 0; s < rows.length; s++) data[s] = RawFmtUtils.splitInt(rows[s], ',');
		}
	}

	public int channelID;
	public int period;
	public long time;
	public final TallyDurationEnum duration;
	public final TrafficMonitoring trafficmonitoring = new TrafficMonitoring();
	public final ClassCounts countsVehType = new ClassCounts();
	public int[] countsSpeed = new int[0];
	public int[] countsLength = new int[0];
	public final SpeedByLength countsSpeedByLength = new SpeedByLength();
	public final UserDefined userdefined = new UserDefined();

	public VehicleTallyRec(int channelID, int period, long time, TallyDurationEnum duration) {
		this.channelID = channelID;
		this.period = period;
		this.time = time;
		this.duration = duration;
	}

	public int getChannel() {
		return channelID;
	}

	/**
	 * The start of the period: time itself for period 0 (or a tally of an hour or longer), else the
	 * start of the period-th sub-period (from 1) of time's hour.
	 */
	public long getTimeActualStart() {
		if (!duration.isSubHour() || period == 0) return time;
		// Example with a 15 minute duration (900000 ms): time 10:37 and period 3 give 10:00 plus 2
		// times 900000 ms, which is 10:30.
		return RawFmtUtils.trimHour(time).getTimeInMillis() + (period - 1) * duration.getMSecs();
	}

	public long getTimeActualEnd() {
		return getTimeActualStart() + duration.getMSecs();
	}

	@Override
	public long getTime() {
		return getTimeActualStart();
	}
}
