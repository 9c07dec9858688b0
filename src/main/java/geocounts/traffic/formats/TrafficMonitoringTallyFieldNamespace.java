/*
 * Each constant reads and writes one trafficmonitoring value of a tally through its own method
 * bodies. set turns a value in the file's units into text and hands it to setValue, converting mph
 * to kph for average speed. add raises the count fields and throws for the rest, which do not
 * override it.
 */
package geocounts.traffic.formats;

/**
 * The traffic monitoring summary fields of a tally: counts of motorized vehicles, pedestrians and
 * bikes, average speed, occupancy, axles and count accuracy.
 */
public enum TrafficMonitoringTallyFieldNamespace implements TallyCountField {
	motorized {
		@Override public Number getValue(VehicleTallyRec t) { return t.trafficmonitoring.totalMotorized; }
		@Override public void setValue(VehicleTallyRec t, String v) { t.trafficmonitoring.totalMotorized = Integer.parseInt(v); }
		@Override public void add(int count, VehicleTallyRec t) { t.trafficmonitoring.totalMotorized += count; }
	},
	peds {
		@Override public Number getValue(VehicleTallyRec t) { return t.trafficmonitoring.totalPedestrians; }
		@Override public void setValue(VehicleTallyRec t, String v) { t.trafficmonitoring.totalPedestrians = Integer.parseInt(v); }
		@Override public void add(int count, VehicleTallyRec t) { t.trafficmonitoring.totalPedestrians += count; }
	},
	bike {
		@Override public Number getValue(VehicleTallyRec t) { return t.trafficmonitoring.totalBikes; }
		@Override public void setValue(VehicleTallyRec t, String v) { t.trafficmonitoring.totalBikes = Integer.parseInt(v); }
		@Override public void add(int count, VehicleTallyRec t) { t.trafficmonitoring.totalBikes += count; }
	},
	/** Average speed in kph. */
	speeda {
		@Override public Number getValue(VehicleTallyRec t) { return t.trafficmonitoring.avgSpeedKph; }
		// Parsed as a double and held in kph; set has already done any conversion from mph.
		@Override public void setValue(VehicleTallyRec t, String v) { t.trafficmonitoring.avgSpeedKph = Double.parseDouble(v); }
	},
	/** Occupancy in percent. */
	occupancy {
		@Override public Number getValue(VehicleTallyRec t) { return t.trafficmonitoring.occupancyPct; }
		@Override public void setValue(VehicleTallyRec t, String v) { t.trafficmonitoring.occupancyPct = Double.parseDouble(v); }
	},
	axles {
		@Override public Number getValue(VehicleTallyRec t) { return t.trafficmonitoring.totalAxles; }
		@Override public void setValue(VehicleTallyRec t, String v) { t.trafficmonitoring.totalAxles = Integer.parseInt(v); }
		@Override public void add(int count, VehicleTallyRec t) { t.trafficmonitoring.totalAxles += count; }
	},
	/** Count accuracy, 0 to 100. */
	qc {
		@Override public Number getValue(VehicleTallyRec t) { return t.trafficmonitoring.countaccuracy; }
		@Override public void setValue(VehicleTallyRec t, String v) { t.trafficmonitoring.countaccuracy = Integer.parseInt(v); }
	};

	/**
	 * Sets this field of the tally from a value in the given units; an average speed in US customary
	 * units (mph) is held in kph.
	 */
	public void set(Number value, UnitsUsed units, VehicleTallyRec tally) {
		// units is read only for speeda, so other fields accept null units. Example: 50 mph gives
		// 50 × 1.609344 = 80.4672 kph.
		boolean mph = this == speeda && units.units == UnitsUsed.SystemOfUnits.uscustomary;
		// Other values pass through toString, so an int field given a Double such as 3.0 fails in
		// Integer.parseInt.
		setValue(tally, mph ? Double.toString(value.doubleValue() * RawFmtUtils.KPH_PER_MPH) : value.toString());
	}

	/** Adds count to this field of the tally; fields that are not counts cannot be added to. */
	public void add(int count, VehicleTallyRec tally) {
		// Only the count constants override this; speeda, occupancy and qc reach it and throw.
		throw new UnsupportedOperationException("Not a count field: " + name());
	}
}
