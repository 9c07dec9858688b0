/*
 * Base record holding a channel and a time, shared by monitoring events and other observations.
 */
package geocounts.traffic.formats;

/**
 * One thing observed on a channel at one time.
 */
public abstract class ObservationRec implements TimedObject {
	protected int channel;
	protected long time;

	protected ObservationRec(int channel, long time) {
		this.channel = channel;
		this.time = time;
	}

	public int getChannel() {
		return channel;
	}

	@Override
	public long getTime() {
		return time;
	}

	/** Moves the time by msecs. */
	public void addTime(long msecs) {
		// A negative value moves the time earlier.
		time += msecs;
	}
}
