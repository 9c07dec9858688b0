/*
 * Holds the length bins as a name and an array of lower bounds. isRecording, getMaximumBin and the
 * bin accessors all derive from that array, which is copied on the way in and on the way out.
 */
package geocounts.traffic.formats;

/**
 * The TL header line: the length bins of the tallies' length counts, by name and the lower bound
 * of each bin in metres. Each bin ends where the next begins; the last is open-ended.
 */
public class ClassifiedLengthDef {
	public String name;
	private double[] lowerBounds = new double[0];

	public void setFrom(String name, double[] lowerBounds) {
		this.name = name;
		// The copy keeps later changes to the caller's array from moving the bins.
		this.lowerBounds = lowerBounds.clone();
	}

	public double[] getLowerBounds() {
		return lowerBounds.clone();
	}

	public boolean isRecording() {
		return lowerBounds.length > 0;
	}

	/** The index of the last bin, -1 when there are none. */
	public int getMaximumBin() {
		// Example: bounds {0, 5.5, 12.5} give 2; bin 1 runs from 5.5 to getBinMaxMeters(1) = 12.5.
		return lowerBounds.length - 1;
	}

	public double getBinLower(int bin) {
		return lowerBounds[bin];
	}

	/** The upper bound of a bin below the last: the next bin's lower bound. */
	public double getBinMaxMeters(int bin) {
		return lowerBounds[bin + 1];
	}

	public void clear() {
		name = null;
		lowerBounds = new double[0];
	}
}
