/*
 * Describes a channel by its two ends, each a direction and a lane, plus a crossing flag. The ID
 * is fixed at construction, while the ends are mutable End objects set through setTo and setToDir.
 * The encoder writes each channel as an SC line from these fields.
 */
package geocounts.traffic.formats;

/**
 * One channel of a station: where its traffic comes from and where it goes to, by direction and
 * lane. A midblock channel sets only to1; a turning movement sets both ends.
 */
public class ChannelData {
	public static class End {
		/**
		 * A new end starts as direction u and lane 0, both meaning unknown.
		 */
		private ChannelDirEnum dir = ChannelDirEnum.u;
		public ChannelLaneData lane = ChannelLaneData.fromCode(0);

		public ChannelDirEnum getDir() {
			return dir;
		}

		public void setDir(ChannelDirEnum dir) {
			this.dir = dir;
		}
	}

	private final int channelID;
	public final End from = new End();
	public final End to1 = new End();
	/** True for a pedestrian crossing channel. */
	public boolean crossing;

	public ChannelData(int channelID) {
		this.channelID = channelID;
	}

	public int getChannelID() {
		return channelID;
	}

	/** Sets the 'to' end from a direction code and lane; crossing marks a pedestrian crossing. */
	public void setTo(int dirCode, int lane, boolean crossing) {
		// Unlike setToDir, this also replaces the lane and the crossing flag.
		to1.setDir(ChannelDirEnum.fromCode(dirCode));
		to1.lane = ChannelLaneData.fromCode(lane);
		this.crossing = crossing;
	}

	/** Sets the direction of the 'to' end from its code, keeping its lane. */
	public void setToDir(int dirCode) {
		to1.setDir(ChannelDirEnum.fromCode(dirCode));
	}
}
