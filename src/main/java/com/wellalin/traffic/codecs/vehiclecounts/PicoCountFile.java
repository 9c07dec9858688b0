/*
 * Holds what one count-file load produced: the header and three lists, of which the decoder that
 * read the file fills only one. getFirstTime looks at the lists in a fixed order. PicoCountVehicle
 * reuses the time, speed and direction fields of ArmadilloFile.ArmadilloRecord, adds class, axles
 * and spacings, and turns itself into a Vehicle.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import com.wellalin.traffic.codecs.houstonradar.ArmadilloFile;
import com.wellalin.traffic.common.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * A TrafficViewer Pro CSV export: its header, and the interval counts, hose hits or vehicles it
 * holds (one kind per file).
 */
public class PicoCountFile {
	public final PicoCountHeader header = new PicoCountHeader();
	public final List<PicoCountTally> tallies = new ArrayList<PicoCountTally>();
	public final List<PicoCountHoseHit> hits = new ArrayList<PicoCountHoseHit>();
	public final List<PicoCountVehicle> vehicles = new ArrayList<PicoCountVehicle>();

	/** The time of the first record of whichever kind the file holds, or 0 when it holds none. */
	public long getFirstTime() {
		// The lists are checked in turn, so tallies would win if more than one were filled; the
		// first element is taken as it stands, without sorting.
		if (!tallies.isEmpty()) return tallies.get(0).time;
		if (!hits.isEmpty()) return hits.get(0).time;
		if (!vehicles.isEmpty()) return vehicles.get(0).getTime();
		return 0;
	}

	/** The count of one interval, which starts at its time. */
	public static class PicoCountTally {
		final long time;
		public final int total;

		PicoCountTally(long time, int total) {
			this.time = time;
			this.total = total;
		}

		public long getTime() {
			return time;
		}
	}

	/** One hit on hose A (A_or_B true) or hose B. */
	public static class PicoCountHoseHit {
		final long time;
		public final boolean A_or_B;

		PicoCountHoseHit(long time, boolean A_or_B) {
			this.time = time;
			this.A_or_B = A_or_B;
		}

		public long getTime() {
			return time;
		}
	}

	/** One vehicle: its class (0 when the file gives none), axles and axle spacings in metres. */
	public static class PicoCountVehicle extends ArmadilloFile.ArmadilloRecord {
		int classID;
		int axles;
		final List<Double> spacingsMeters = new ArrayList<Double>();

		public long getTime() {
			return dateTime.getTimeInMillis();
		}

		public Vehicle toVehicle() {
			// Channel 0 is used because the record's direction is not carried into the Vehicle.
			Vehicle v = new Vehicle(getTime(), 0);
			v.setSpeed(speedKPH);
			v.setVehicleClass(classID);
			v.setNumberOfAxles(axles);
			// Spacings lie between axles, so a leading axle at spacing 0 comes first. Spacings 3.0
			// and 1.2 give three axles at 0, 3.0 and 1.2 m, all with mass 0 since the file gives
			// no weights.
			if (!spacingsMeters.isEmpty()) v.addAxle(0, 0);
			for (double s : spacingsMeters) v.addAxle(s, 0);
			return v;
		}
	}
}
