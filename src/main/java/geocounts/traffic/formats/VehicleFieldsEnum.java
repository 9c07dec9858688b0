/*
 * Each constant pairs a get, which writes one VehicleRec value as text, with a set that parses
 * that text back, so a vehicle line can be written and read field by field in the order VV names.
 * Metric numbers go through num, so whole ones lose their .0; coordinates use Double.toString, and
 * idtag escapes its text.
 */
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
		// Only the first classification slot, index 0, is written and read.
		@Override public String get(VehicleRec v) { return Integer.toString(v.otherClassifications.vclassType[0]); }
		@Override public void set(VehicleRec v, String s) { v.otherClassifications.vclassType[0] = Integer.parseInt(s); }
	},
	naxles {
		@Override public String get(VehicleRec v) { return Integer.toString(v.naxles); }
		@Override public void set(VehicleRec v, String s) { v.naxles = Integer.parseInt(s); }
	},
	vehicleid {
		@Override public String get(VehicleRec v) { return Long.toString(v.id); }
		@Override public void set(VehicleRec v, String s) { v.id = Long.parseLong(s); }
	},
	mass {
		@Override public String get(VehicleRec v) { return num(v.massKg); }
		@Override public void set(VehicleRec v, String s) { v.massKg = Double.parseDouble(s); }
	},
	wbase {
		@Override public String get(VehicleRec v) { return num(v.wheelbaseMeters); }
		@Override public void set(VehicleRec v, String s) { v.wheelbaseMeters = Double.parseDouble(s); }
	},
	qc {
		@Override public String get(VehicleRec v) { return Integer.toString(v.qc); }
		@Override public void set(VehicleRec v, String s) { v.qc = Integer.parseInt(s); }
	},
	tempair {
		@Override public String get(VehicleRec v) { return num(v.tempAirC); }
		@Override public void set(VehicleRec v, String s) { v.tempAirC = Double.parseDouble(s); }
	},
	tempsurf {
		@Override public String get(VehicleRec v) { return num(v.tempSurfaceC); }
		@Override public void set(VehicleRec v, String s) { v.tempSurfaceC = Double.parseDouble(s); }
	},
	/** Written as "-" when there is no tag, with % and spaces written as %25 and %20. */
	idtag {
		// % is escaped before space so the % of each %20 is not escaped again: "a b%" becomes
		// "a%20b%25".
		@Override public String get(VehicleRec v) { return v.idtag == null ? "-" : v.idtag.replace("%", "%25").replace(" ", "%20"); }
		// Decoding %25 last stops a decoded % from forming a new %20: "%2520" gives back "%20".
		@Override public void set(VehicleRec v, String s) { v.idtag = s.equals("-") ? null : s.replace("%20", " ").replace("%25", "%"); }
	},
	/** Latitude of the vehicle's coordinate, decimal degrees. */
	lat {
		// Double.toString keeps full precision and always shows a decimal point, unlike num.
		@Override public String get(VehicleRec v) { return Double.toString(v.coordinate.lat); }
		@Override public void set(VehicleRec v, String s) { v.coordinate.lat = Double.parseDouble(s); }
	},
	/** Longitude of the vehicle's coordinate, decimal degrees. */
	lng {
		@Override public String get(VehicleRec v) { return Double.toString(v.coordinate.lng); }
		@Override public void set(VehicleRec v, String s) { v.coordinate.lng = Double.parseDouble(s); }
	};

	/** The value as written in a vehicle line. */
	public abstract String get(VehicleRec v);

	/** Sets the value from its text in a vehicle line. */
	public abstract void set(VehicleRec v, String value);

	/** Writes a number without a trailing ".0" when it is whole. */
	static String num(double d) {
		// 12.0 gives "12" and 12.5 gives "12.5"; infinities and NaN keep Double.toString's text,
		// since NaN never equals itself.
		return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
	}
}
