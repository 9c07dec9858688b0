/*
 * Handles each class ID in turn. One pass over the vehicles removes those of the class and, when
 * speed bins are defined, decrements the bin of each tally on the vehicle's channel whose period
 * holds its time. A pass over the tallies then takes the class count off the motorized total and
 * zeroes it.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.Iterator;

/**
 * Drops the given vehicle classes: vehicles of those classes are removed, and with them their
 * counts in the tallies: the class counts are set to 0 and taken off the motorized totals, and each
 * removed vehicle is taken off the speed bin of its tally.
 */
public class RemoveVehicleClasses implements RawTrafficDataOperator {
	private final int[] classIDs;

	public RemoveVehicleClasses(int... classIDs) {
		this.classIDs = classIDs;
	}

	@Override
	public void operate(RawTrafficData data) throws Exception {
		for (int classID : classIDs) {
			for (Iterator<VehicleRec> it = data.observations().iterator(); it.hasNext();) {
				VehicleRec v = it.next();
				if (v.otherClassifications.vclassType[0] != classID) continue;
				it.remove();
				// The vehicle is removed even when no speed bins are defined.
				if (!data.header.T.TS.isRecording()) continue;
				for (VehicleTallyRec t : data.tallies())
					if (t.channelID == v.getChannel() && t.getTimeActualStart() <= v.getTime() && v.getTime() < t.getTimeActualEnd() && t.countsSpeed.length > 0)
						t.countsSpeed[data.header.T.TS.binOf(v.speedKph)]--;
			}
			for (VehicleTallyRec t : data.tallies()) {
				t.trafficmonitoring.totalMotorized -= t.countsVehType.get(classID);
				// The check keeps a class beyond the array from growing it; a repeated ID finds a
				// zero count and subtracts nothing.
				if (classID < t.countsVehType.length()) t.countsVehType.set(classID, 0);
			}
		}
	}
}
