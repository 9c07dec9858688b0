package geocounts.traffic.formats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The counts of one channel over one tally period. time is any time within the hour (or the start
 * of a tally of an hour or longer); period is the sub-period within the hour, of the tally
 * duration the record was created with.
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
			return classID < counts.length ? counts[classID] : 0;
		}

		public int length() {
			return counts.length;
		}

		public int[] toArray() {
			return counts.clone();
		}

		private void grow(int classID) {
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

	public int channelID;
	public int period;
	public long time;
	public final TallyDurationEnum duration;
	public final TrafficMonitoring trafficmonitoring = new TrafficMonitoring();
	public final ClassCounts countsVehType = new ClassCounts();
	public int[] countsSpeed = new int[0];
	public int[] countsLength = new int[0];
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

	public void setChannel(int channelID) {
		this.channelID = channelID;
	}

	/** The start of the period: the hour of time plus period durations, for sub-hour tallies. */
	public long getTimeActualStart() {
		if (!duration.isSubHour()) return time;
		return RawFmtUtils.trimHour(time).getTimeInMillis() + period * duration.getMSecs();
	}

	public long getTimeActualEnd() {
		return getTimeActualStart() + duration.getMSecs();
	}

	@Override
	public long getTime() {
		return getTimeActualStart();
	}
}
