/*
 * Classifies a vehicle by testing Austroads 94 rules built over its axle list. axles counts axles,
 * d1 reads the second axle's spacing, and groups counts the spacings of at least GROUP_GAP.
 */
package geocounts.traffic.classification;

import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.operators.ObservationClassifier;

import java.util.List;

/**
 * The Austroads 94 classes from a vehicle's axles: its axle count, the spacing d1 from the first
 * to the second axle, and its axle groups (an axle less than 2.1 m behind the one before it is in
 * the same group). Vehicles no rule fits (such as those with fewer than two axles) get class 0.
 */
public class Austroads94Classifier extends ObservationClassifier {
	/**
	 * Both values are in metres, matching AxleRec.aspaceMeters.
	 */
	static final double SHORT_D1 = 3.2, GROUP_GAP = 2.1;

	public Austroads94Classifier() {
		// Every rule tests the axle count before d1 or groups, so d1 reads axles.get(1) only when
		// at least two axles exist. Rules 1 and 3 both accept two axles and differ only by d1;
		// rule 0 accepts everything.
		super(List.of(
				new VCRule(1, v -> axles(v) == 2 && d1(v) <= SHORT_D1),
				new VCRule(2, v -> axles(v) >= 3 && axles(v) <= 5 && d1(v) <= SHORT_D1),
				new VCRule(3, v -> axles(v) == 2),
				new VCRule(4, v -> axles(v) == 3 && groups(v) == 2),
				new VCRule(5, v -> axles(v) >= 4 && groups(v) == 2),
				new VCRule(6, v -> axles(v) == 3 && groups(v) == 3),
				new VCRule(7, v -> axles(v) == 4 && groups(v) >= 3),
				new VCRule(8, v -> axles(v) == 5 && groups(v) >= 3),
				new VCRule(9, v -> axles(v) == 6 && groups(v) >= 3 || axles(v) >= 7 && groups(v) == 3),
				new VCRule(10, v -> axles(v) >= 7 && groups(v) == 4),
				new VCRule(11, v -> axles(v) >= 7 && groups(v) >= 5 && groups(v) <= 6),
				new VCRule(12, v -> axles(v) >= 7 && groups(v) >= 7),
				new VCRule(0, v -> true)));
	}

	private static int axles(VehicleRec v) {
		return v.axles.size();
	}

	private static double d1(VehicleRec v) {
		return v.axles.get(1).aspaceMeters;
	}

	/**
	 * Example: spacings {0, 3.5, 1.3, 6.0, 1.2} give groups 1 → 2 (3.5) → 3 (6.0), so 3 groups.
	 * With 5 axles and d1 3.5 > 3.2, that matches rule 8. Index 0 is skipped because the first
	 * axle's spacing is 0.
	 */
	private static int groups(VehicleRec v) {
		int groups = 1;
		for (int i = 1; i < v.axles.size(); i++)
			if (v.axles.get(i).aspaceMeters >= GROUP_GAP) groups++;
		return groups;
	}
}
