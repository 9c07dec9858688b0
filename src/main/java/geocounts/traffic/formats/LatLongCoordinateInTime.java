/*
 * Adds to a coordinate the time it was taken, 0 when unknown.
 */
package geocounts.traffic.formats;

/**
 * A position together with the time it was taken, 0 when unknown.
 */
public class LatLongCoordinateInTime extends LatLongCoordinate {
	public long dateTime;
}
