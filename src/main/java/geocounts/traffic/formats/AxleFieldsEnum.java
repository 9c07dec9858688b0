/*
 * Maps each AxleRec value to and from text by name. get formats through VehicleFieldsEnum.num and
 * set parses with Double.parseDouble, so a VA field list can drive both writing and reading of
 * axle lines.
 */
package geocounts.traffic.formats;

/**
 * The values an axle record can hold, named in the VA header line.
 */
public enum AxleFieldsEnum {
	aspace {
		@Override public String get(AxleRec a) { return VehicleFieldsEnum.num(a.aspaceMeters); }
		// parseDouble throws NumberFormatException on non-numeric text and NullPointerException on
		// null; the other two setters behave the same.
		@Override public void set(AxleRec a, String s) { a.aspaceMeters = Double.parseDouble(s); }
	},
	amass {
		@Override public String get(AxleRec a) { return VehicleFieldsEnum.num(a.amassKg); }
		@Override public void set(AxleRec a, String s) { a.amassKg = Double.parseDouble(s); }
	},
	alrb {
		@Override public String get(AxleRec a) { return VehicleFieldsEnum.num(a.alrb); }
		@Override public void set(AxleRec a, String s) { a.alrb = Double.parseDouble(s); }
	};

	public abstract String get(AxleRec a);

	public abstract void set(AxleRec a, String value);
}
