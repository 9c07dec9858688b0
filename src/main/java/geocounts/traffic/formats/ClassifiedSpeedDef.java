/*
 * Holds the speed binning as a name, a bin count, a step and a start speed. The encoder writes the
 * TS line only when isRecording, and binOf and getBinMid convert between a speed and its bin.
 */
package geocounts.traffic.formats;

/**
 * The TS header section: the speed bins that tallies count vehicles in (countsSpeed). Bin i holds
 * speeds from firstKph + i * stepKph up to the next bin's start; no bins means speeds are not binned.
 */
public class ClassifiedSpeedDef {
	public String name;
	public int numberOfBins;
	public double stepKph;
	public double firstKph;

	/** Bins from 0 kph up. */
	public void setFrom(String name, int numberOfBins, double stepKph) {
		setFrom(name, numberOfBins, stepKph, 0);
	}

	public void setFrom(String name, int numberOfBins, double stepKph, double firstKph) {
		this.name = name;
		this.numberOfBins = numberOfBins;
		this.stepKph = stepKph;
		this.firstKph = firstKph;
	}

	public void clear() {
		setFrom(null, 0, 0, 0);
	}

	public boolean isRecording() {
		return numberOfBins > 0;
	}

	/** The bin that holds the speed; speeds outside the bins go to the first or last. */
	public int binOf(double kph) {
		// Example: firstKph 20, stepKph 10 and 8 bins. 57 kph gives floor(3.7) = 3, whose middle
		// is 55. 15 kph gives -1, which clamps to 0, and 130 kph gives 11, which clamps to 7.
		return Math.max(0, Math.min(numberOfBins - 1, (int) Math.floor((kph - firstKph) / stepKph)));
	}

	/** The speed in the middle of bin i. */
	public double getBinMid(int bin) {
		return firstKph + (bin + 0.5) * stepKph;
	}
}
