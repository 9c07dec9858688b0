/*
 * Extends ObservationRec with a station flag, an event type and a text. The encoder writes the
 * event as an E line, with "S" in place of the channel when the flag is set.
 */
package geocounts.traffic.formats;

/**
 * Something the equipment reported at one time, for one channel or for the whole station, with
 * its type and a text.
 */
public class MonitoringEventRec extends ObservationRec {
	/**
	 * Starts false, so an event belongs to its channel until setAsStation is called.
	 */
	private boolean station;
	private MonitoringEventType eventType;
	public String text;

	public MonitoringEventRec(int channel, long time) {
		super(channel, time);
	}

	/** An event of channel 0 whose time is local wall-clock time with no time zone attached. */
	public static MonitoringEventRec createNoTZ(long time) {
		return new MonitoringEventRec(0, time);
	}

	/** Makes the event one of the whole station rather than of its channel. */
	public void setAsStation() {
		station = true;
	}

	public boolean isStation() {
		return station;
	}

	public MonitoringEventType getEventType() {
		return eventType;
	}

	public void setEventType(MonitoringEventType eventType) {
		this.eventType = eventType;
	}
}
