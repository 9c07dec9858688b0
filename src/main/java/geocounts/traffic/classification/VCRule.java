/*
 * Pairs a class ID with a predicate. test delegates to the predicate, and vehClassID names the
 * class a matching vehicle belongs to, so a classifier can hold its system as a list of rules.
 */
package geocounts.traffic.classification;

import geocounts.traffic.formats.VehicleRec;

import java.util.function.Predicate;

/**
 * One rule of a vehicle classification system: the vehicles it matches belong to its class.
 */
public class VCRule implements Predicate<VehicleRec> {
	private final int vehClassID;
	private final Predicate<VehicleRec> matches;

	public VCRule(int vehClassID, Predicate<VehicleRec> matches) {
		this.vehClassID = vehClassID;
		this.matches = matches;
	}

	public int vehClassID() {
		return vehClassID;
	}

	@Override
	public boolean test(VehicleRec v) {
		return matches.test(v);
	}
}
