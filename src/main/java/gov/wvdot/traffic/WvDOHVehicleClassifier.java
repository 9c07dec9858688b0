package gov.wvdot.traffic;

/**
 * The vehicle classes of the WV DOH turning movement counts: 0 (unclassified) to 16.
 */
public class WvDOHVehicleClassifier {

	/** The ID of this classification system among GEOCOUNTS systems. */
	public long getGCID() {
		return 5416;
	}

	/** How many classes it has, 0 to 16. */
	public int getMaximum() {
		return 17;
	}
}
