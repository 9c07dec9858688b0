/*
 * An immutable pair of ints set once by the constructor; nothing else acts on them.
 */
package gov.rtansw.traffic.trafficorder;

/**
 * One vehicle of a speed bracket: speed v in km/h and class w (0 when the mode does not classify).
 */
public class SpeedClassEvent {
	public final int v;
	public final int w;

	public SpeedClassEvent(int v, int w) {
		this.v = v;
		this.w = w;
	}
}
