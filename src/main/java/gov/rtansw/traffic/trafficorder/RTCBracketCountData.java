/*
 * Holds one bracket's results as RTCBracketProcessor fills them: a volume, class counts only when
 * class bins exist, and per-vehicle events when the mode has speeds.
 */
package gov.rtansw.traffic.trafficorder;

import java.util.ArrayList;
import java.util.List;

/**
 * The counts of one bracket (count interval): its volume, the class counts when the mode
 * classifies, and the vehicles when the mode records speeds.
 */
public class RTCBracketCountData {
	public int volume;
	public int[] classCounts;
	public final List<SpeedClassEvent> vehEvents = new ArrayList<>();
	private final boolean speeds;

	RTCBracketCountData(int classBins, boolean speeds) {
		this.speeds = speeds;
		// With no class bins, classCounts stays null, which is what hasClassCounts reports.
		if (classBins > 0) classCounts = new int[classBins];
	}

	public boolean hasClassCounts() { return classCounts != null; }
	public boolean hasSpeeds() { return speeds; }

	/** Vehicles per 10 km/h bin, the last bin also holding every faster vehicle. */
	public int[] to10KphBins(int bins) {
		int[] result = new int[bins];
		// The bin is the event's v divided by 10, capped at the last bin: v 57 goes to bin 5, and
		// v 200 with 15 bins goes to bin 14.
		for (SpeedClassEvent e : vehEvents) result[Math.min(e.v / 10, bins - 1)]++;
		return result;
	}

	public double getAvgSpeed() {
		// NaN when the bracket has no events.
		return vehEvents.stream().mapToInt(e -> e.v).average().orElse(Double.NaN);
	}
}
