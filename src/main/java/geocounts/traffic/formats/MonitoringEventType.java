package geocounts.traffic.formats;

/**
 * Kinds of monitoring event: what an event record tells of the equipment.
 */
public enum MonitoringEventType {
	/** A battery reading; the event's text holds the voltage. */
	battery
}
