/*
 * Collects an intersection's counts period by period: a caller adds or looks up a TimePeriod, then
 * records counts for a turn or a crossing into it. The counts live in each period's maps, keyed by
 * numbers built from the direction codes. Which turns exist and how each approach's crossing is
 * counted are kept once for the whole intersection. All periods share the interval given to the
 * constructor.
 */
package com.wellalin.traffic.processor;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turning movement counts of an intersection: for each time period, counts by vehicle class for
 * each turn (approach direction to destination direction, codes 1 to 8 clockwise from north), and
 * pedestrian crossing counts over each approach, clockwise and anticlockwise.
 */
public class TurningMovementData {
	/** How an approach's crossing is counted: not at all, both ways in one count, or each way apart. */
	public enum TypeOfCrossingDataEnum {
		none, combined, separate
	}

	public class TimePeriod {
		private final long time;
		public final int startingMinute;
		/**
		 * Keyed by approachDir * 10 + destinationDir, which is unique for codes 1 to 8: approach 5
		 * to destination 3 is 53.
		 */
		private final Map<Integer, int[]> turnCounts = new HashMap<Integer, int[]>();
		/**
		 * Keyed by approachDir * 2, plus 1 for clockwise: approach 3 clockwise is 7 and approach 4
		 * anticlockwise is 8.
		 */
		private final Map<Integer, int[]> crossingCounts = new HashMap<Integer, int[]>();

		TimePeriod(long time) {
			this.time = time;
			this.startingMinute = RawFmtUtils.getMinute(time);
		}

		/** The start of the period. */
		public long getTime() {
			return time;
		}

		public long getEndTime() {
			// The long 60000L keeps the product in long arithmetic; a 15-minute interval ends
			// 900000 ms after the start.
			return time + intervalMins * 60000L;
		}
	}

	private final int intervalMins;
	private final List<TimePeriod> periods = new ArrayList<TimePeriod>();
	/**
	 * Sized 9 so direction codes 1 to 8 index it directly; index 0 is unused.
	 */
	private final boolean[][] turns = new boolean[9][9];
	private final TypeOfCrossingDataEnum[] crossingTypes = new TypeOfCrossingDataEnum[9];

	public TurningMovementData(int intervalMins) {
		this.intervalMins = intervalMins;
		// Every approach counts as none until setCrossingType says otherwise.
		java.util.Arrays.fill(crossingTypes, TypeOfCrossingDataEnum.none);
	}

	public int getIntervalMins() {
		return intervalMins;
	}

	/** Adds a period starting at time; periods are kept in the order added. */
	public TimePeriod addTimePeriod(long time) {
		TimePeriod tp = new TimePeriod(time);
		periods.add(tp);
		return tp;
	}

	public List<TimePeriod> getAllTimePeriods() {
		return periods;
	}

	public TimePeriod getLastTimePeriod() {
		// Throws IndexOutOfBoundsException when no period has been added.
		return periods.get(periods.size() - 1);
	}

	/** Records the counts by class of one turn in one period; the turn then exists. */
	public void setTMCounts(TimePeriod tp, int approachDir, int destinationDir, int[] classCounts) {
		// Once marked, a turn stays marked for all periods, even those that never get its counts.
		turns[approachDir][destinationDir] = true;
		tp.turnCounts.put(approachDir * 10 + destinationDir, classCounts);
	}

	public boolean hasTurn(int approachDir, int destinationDir) {
		return turns[approachDir][destinationDir];
	}

	/** The counts by class of the turn in the period, or null when none were recorded. */
	public int[] getTMCounts(TimePeriod tp, int approachDir, int destinationDir) {
		return tp.turnCounts.get(approachDir * 10 + destinationDir);
	}

	public void setCrossingType(int approachDir, TypeOfCrossingDataEnum type) {
		crossingTypes[approachDir] = type;
	}

	public TypeOfCrossingDataEnum getCrossingType(int approachDir) {
		return crossingTypes[approachDir];
	}

	/** Records crossing counts over the approach, by class, one way (clockwise or not). */
	public void setCrossingCounts(TimePeriod tp, int approachDir, boolean clockwise, int[] counts) {
		tp.crossingCounts.put(approachDir * 2 + (clockwise ? 1 : 0), counts);
	}

	/** The crossing counts over the approach one way, or null when none were recorded. */
	public int[] getCrossingCounts(TimePeriod tp, int approachDir, boolean clockwise) {
		return tp.crossingCounts.get(approachDir * 2 + (clockwise ? 1 : 0));
	}

	/**
	 * A movement through the intersection. Its destination is the leg the traffic leaves by, turning
	 * clockwise from the direction it travels: entering from the south leg (5), right leaves by the
	 * east leg (3), through by the north (1), left by the west (7), and a U-turn by the south.
	 */
	public enum Movement {
		right(6), thru(4), left(2), uturn(0);

		private final int eighths;

		Movement(int eighths) {
			this.eighths = eighths;
		}

		public int destination(int approachDir) {
			// Shifts the code to the range 0 to 7, adds the turn in eighths and wraps. Approach 5
			// turning right gives (4 + 6) % 8 + 1 = 3, and a U-turn gives back 5.
			return (approachDir - 1 + eighths) % 8 + 1;
		}

		/** Reads "Right", "RT", "R", "Thru", "Through", "TH", "T", "Left", "LT", "L", "U-Turn", "UT", "U"; else null. */
		public static Movement fromString(String text) {
			if (text == null) return null;
			// Spaces, underscores and hyphens are dropped after uppercasing, so "u-turn" and
			// "U_TURN" both become UTURN.
			switch (text.trim().toUpperCase().replaceAll("[\\s_-]", "")) {
			case "RIGHT": case "RT": case "R": return right;
			case "THRU": case "THROUGH": case "TH": case "T": return thru;
			case "LEFT": case "LT": case "L": return left;
			case "UTURN": case "UT": case "U": return uturn;
			default: return null;
			}
		}
	}

	/** The period starting at time, added at the end when there is none yet. */
	public TimePeriod timePeriodAt(long time) {
		// A linear scan by exact start time. A new period goes at the end, so the list stays in
		// time order only if times arrive in order.
		for (TimePeriod tp : periods)
			if (tp.time == time) return tp;
		return addTimePeriod(time);
	}

	/** Adds count to one class (of numberOfClasses) of the turn in the period; the turn then exists. */
	public void addTMCount(TimePeriod tp, int approachDir, int destinationDir, int classIndex, int numberOfClasses, int count) {
		int[] counts = getTMCounts(tp, approachDir, destinationDir);
		// The array is sized by the first call for this turn and period, so later calls must keep
		// classIndex below that size.
		if (counts == null) setTMCounts(tp, approachDir, destinationDir, counts = new int[numberOfClasses]);
		counts[classIndex] += count;
	}
}
