/*
 * Holds a latitude and longitude that start unset as NaN. isSet, clear and equals all rely on that
 * NaN convention.
 */
package geocounts.traffic.formats;

/**
 * A position in decimal degrees. An unset coordinate holds NaN in both values.
 */
public class LatLongCoordinate {
	public double lat = Double.NaN, lng = Double.NaN;

	public boolean isSet() {
		// A NaN in either value counts as unset, even if the other value is set.
		return !Double.isNaN(lat) && !Double.isNaN(lng);
	}

	public void clear() {
		lat = Double.NaN;
		lng = Double.NaN;
	}

	/** latLng holds the latitude then the longitude. */
	public void setLatLng(double[] latLng) {
		// latLng must hold at least two values.
		lat = latLng[0];
		lng = latLng[1];
	}

	public void setFrom(LatLongCoordinate other) {
		lat = other.lat;
		lng = other.lng;
	}

	/** Two coordinates are equal when both values are; two unset coordinates are equal. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLongCoordinate)) return false;
		LatLongCoordinate c = (LatLongCoordinate) o;
		// Double.compare treats NaN as equal to NaN, unlike ==, so two unset coordinates compare
		// equal. It also treats 0.0 and -0.0 as different.
		return Double.compare(lat, c.lat) == 0 && Double.compare(lng, c.lng) == 0;
	}

	@Override
	public int hashCode() {
		// Built from the same per-value hashes that equals compares, so equal coordinates hash
		// alike.
		return Double.hashCode(lat) * 31 + Double.hashCode(lng);
	}
}
