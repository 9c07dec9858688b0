/*
 * Maps each allowed tally length to minutes, and derives millisecond lengths and sub-hour period
 * numbers from that.
 */
package geocounts.traffic.formats;

/**
 * How long each tally record lasts. off means no tallies are recorded.
 */
public enum TallyDurationEnum {
	off(0), m1(1), m5(5), m6(6), m10(10), m15(15), m20(20), m30(30), hr(60), day(1440);

	public final int minutes;

	TallyDurationEnum(int minutes) {
		this.minutes = minutes;
	}

	public static TallyDurationEnum fromMinutes(int minutes) {
		for (TallyDurationEnum d : values())
			if (d.minutes == minutes) return d;
		// Only the listed lengths are accepted; 7 minutes, for example, throws.
		throw new IllegalArgumentException("Unsupported tally duration in minutes: " + minutes);
	}

	public long getMSecs() {
		return minutes * 60000L;
	}

	public boolean isSubHour() {
		return minutes > 0 && minutes < 60;
	}

	public int periodsPerHour() {
		// m15 gives 4 and m6 gives 10; off, hr and day give 1.
		return isSubHour() ? 60 / minutes : 1;
	}

	/** The sub-period, from 1, of the hour that holds minute; 0 for hourly or longer tallies. */
	public int getHourlySubPeriod(int minute) {
		// m15 with minute 37 gives 37 / 15 + 1 = 3, the third quarter-hour.
		return isSubHour() ? minute / minutes + 1 : 0;
	}
}
