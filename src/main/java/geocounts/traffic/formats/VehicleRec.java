/*
 * Holds one detected vehicle: timing inherited from ObservationRec, measured values that stay NaN
 * until set, class numbers per classification system and a growing list of axle records. Axles are
 * appended through addAxle, which keeps naxles no lower than the axle count. The class of the
 * file's own system is written through setTCValue into slot 0 of the class array.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * One vehicle: its channel, time, the values the VV header line names and its axles. Speed,
 * length, mass and wheelbase are NaN when not measured.
 */
public class VehicleRec extends ObservationRec {
	/** Vehicle classes by classification system; vclassType[0] is the class of the file's own system. */
	public static class OtherClassifications {
		/**
		 * Four slots; setTCValue only ever writes slot 0.
		 */
		public final int[] vclassType = new int[4];
		/** The class by length bin. */
		public int vclassLength;
	}

	public double speedKph = Double.NaN;
	public double lengthMeters = Double.NaN;
	public int naxles;
	public long id;
	public double massKg = Double.NaN;
	public double wheelbaseMeters = Double.NaN;
	/** Quality of the record as the equipment judged it; 0 means no fault. */
	public int qc;
	public double tempAirC, tempSurfaceC;
	/** An identifying tag read from the vehicle, such as a hashed number plate. */
	public String idtag;
	public final OtherClassifications otherClassifications = new OtherClassifications();
	/** Where the vehicle was, for a vehicle that moves with a GPS. */
	public final LatLongCoordinate coordinate = new LatLongCoordinate();
	/** The axles, front first. */
	public final List<AxleRec> axles = new ArrayList<AxleRec>();

	public VehicleRec(int channel, long time) {
		super(channel, time);
	}

	/** Adds an axle behind those already there; naxles counts at least the axles added. */
	public AxleRec addAxle() {
		AxleRec a = new AxleRec();
		axles.add(a);
		// Max rather than size, so a count already set from the header survives: naxles 5 with two
		// axles added stays 5, while naxles 0 with three axles added becomes 3.
		naxles = Math.max(naxles, axles.size());
		return a;
	}

	/** Sets the vehicle's class in the file's own classification system. */
	public void setTCValue(int vehClassID) {
		otherClassifications.vclassType[0] = vehClassID;
	}

	/** A vehicle whose time is local wall-clock time with no time zone attached. */
	public static VehicleRec createNoTZ(int channel, long time) {
		// The body is the plain constructor; nothing here converts the time.
		return new VehicleRec(channel, time);
	}

	/** The vehicle's temperatures, set through the fields of this record. */
	public class Temperature {
		public class Air {
			public void set(double degreesC) {
				tempAirC = degreesC;
			}
		}

		public final Air air = new Air();
	}

	public Temperature getTemperature() {
		// A new view on each call; its Air.set writes tempAirC of this record.
		return new Temperature();
	}
}
