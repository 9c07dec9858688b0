package geocounts.traffic.formats;

/**
 * The values a vehicle record can hold, named in the VV header line, each with how it is written
 * and read back.
 */
public enum VehicleFieldsEnum {
	speed {
		@Override public String get(VehicleRec v) { return num(v.speedKph); }
		@Override public void set(VehicleRec v, String s) { v.speedKph = Double.parseDouble(s); }
	},
	length {
		@Override public String get(VehicleRec v) { return num(v.lengthMeters); }
		@Override public void set(VehicleRec v, String s) { v.lengthMeters = Double.parseDouble(s); }
	},
	vclass {
		@Override public String get(VehicleRec v) { return Integer.toString(v.otherClassifications.vclassType[0]); }
		@Override public void set(VehicleRec v, String s) { v.otherClassifications.vclassType[0] = Integer.parseInt(s); }
	},
	naxles {
		@Override public String get(VehicleRec v) { return Integer.toString(v.naxles); }
		@Override public void set(VehicleRec v, String s) { v.naxles = Integer.parseInt(s); }
	},
	vehicleid {
		@Override public String get(VehicleRec v) { return Long.toString(v.vehicleid); }
		@Override public void set(VehicleRec v, String s) { v.vehicleid = Long.parseLong(s); }
	};

	/** The value as written in a vehicle line. */
	public abstract String get(VehicleRec v);

	/** Sets the value from its text in a vehicle line. */
	public abstract void set(VehicleRec v, String value);

	/** Writes a number without a trailing ".0" when it is whole. */
	static String num(double d) {
		return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
	}
}
