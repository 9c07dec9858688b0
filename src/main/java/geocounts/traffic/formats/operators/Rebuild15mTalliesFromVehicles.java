/*
 * Reuses the vehicle-based tally rebuild with the duration fixed at m15, so only the period length
 * differs.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.TallyDurationEnum;

/**
 * Replaces the tallies with 15 minute tallies counted from the vehicles, as
 * RebuildHourlyTalliesFromVehicles does for hours.
 */
public class Rebuild15mTalliesFromVehicles extends RebuildHourlyTalliesFromVehicles {

	public Rebuild15mTalliesFromVehicles() {
		super(TallyDurationEnum.m15);
	}
}
