/*
 * Adds pedestrian crossing channels to a station under the next free channel ID and reports
 * whether a channel is a crossing.
 */
package geocounts.traffic.formats;

/**
 * Pedestrian crossings of an intersection, held as channels after the turning movements.
 */
public class CrossingUtils {
	/**
	 * Adds one crossing channel over the approach. Combined counts use lane 0 (both ways in one
	 * channel); separate counts use lane 1.
	 */
	public static ChannelData addChannelAsIntersectionCrossing(RawTrafficDataHeader.StationSection S, ChannelDirEnum approach, boolean combined_or_separate) {
		// Takes the lowest free ID from 1 upward: with channels 1, 2 and 4 present, the crossing
		// becomes 3.
		int id = 1;
		while (S.hasChannel(id)) id++;
		ChannelData ch = S.addChannel(id);
		ch.setTo(approach.getCode(), combined_or_separate ? 0 : 1, true);
		return ch;
	}

	public static boolean isCrossing(ChannelData ch) {
		return ch.crossing;
	}
}
