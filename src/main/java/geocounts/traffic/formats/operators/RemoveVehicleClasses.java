package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleTallyRec;

/**
 * Drops the given vehicle classes: vehicles of those classes are removed, and their class counts
 * in the tallies are set to 0 and taken off the motorized totals.
 */
public class RemoveVehicleClasses implements RawTrafficDataOperator {
	private final int[] classIDs;

	public RemoveVehicleClasses(int... classIDs) {
		this.classIDs = classIDs;
	}

	@Override
	public void operate(RawTrafficData data) throws Exception {
		for (int classID : classIDs) {
			data.observations().removeIf(v -> v.otherClassifications.vclassType[0] == classID);
			for (VehicleTallyRec t : data.tallies()) {
				t.trafficmonitoring.totalMotorized -= t.countsVehType.get(classID);
				if (classID < t.countsVehType.length()) t.countsVehType.set(classID, 0);
			}
		}
	}
}
