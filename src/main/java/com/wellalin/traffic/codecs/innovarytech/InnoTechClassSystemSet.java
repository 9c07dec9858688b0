/*
 * Matches a report's class names to a known classification system and writes counts into tallies.
 * find picks the set, indexOf places each name in the system's order, and the apply methods add
 * counts at that system's class IDs.
 */
package com.wellalin.traffic.codecs.innovarytech;

import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.util.Collection;

/**
 * The sets of vehicle classes a report may count, each matched to a well-known classification
 * system: its class names are listed in that system's order.
 */
public enum InnoTechClassSystemSet {
	LightHeavy(WKClassificationSystemName._cartruck, "Light", "Heavy"),
	MotorcycleLightHeavy(WKClassificationSystemName._motorcyclecartruck, "Motorcycle", "Light", "Heavy");

	public final WKClassificationSystemName WK;
	private final String[] names;

	InnoTechClassSystemSet(WKClassificationSystemName wk, String... names) {
		this.WK = wk;
		this.names = names;
	}

	/** The position of a report class in the well-known order (ignoring case), or -1. */
	public int indexOf(String className) {
		for (int i = 0; i < names.length; i++)
			if (names[i].equalsIgnoreCase(className)) return i;
		return -1;
	}

	/** The set whose classes are exactly the names given, in any order; null when there is none. */
	public static InnoTechClassSystemSet find(Collection<String> classNames) {
		for (InnoTechClassSystemSet set : values()) {
			// The sizes must match and every given name must be found, ignoring case: {"heavy",
			// "LIGHT"} gives LightHeavy, while {"Light", "Heavy", "Bus"} matches neither set.
			boolean all = classNames.size() == set.names.length;
			for (String name : classNames) all &= set.indexOf(name) >= 0;
			if (all) return set;
		}
		return null;
	}

	/** Counts in the well-known order become the tally's classes from the first class ID on, and its motorized total. */
	public void applyWKCounts(int[] counts, VehicleTallyRec result) {
		for (int i = 0; i < counts.length; i++) {
			// Count i goes to class ID firstClass + i. Totals are added, so applying counts twice
			// to one tally doubles its motorized total.
			result.countsVehType.set(WK.firstClass + i, counts[i]);
			result.trafficmonitoring.totalMotorized += counts[i];
		}
	}

	/** Pedestrians crossing each way (acw may be null) add to the tally's pedestrian total. */
	public void applyWKPedCrossingData(int[] cw, int[] acw, VehicleTallyRec result) {
		// Only the first element of each array is read: cw {3} with acw {2} adds 5.
		result.trafficmonitoring.totalPedestrians += cw[0] + (acw == null ? 0 : acw[0]);
	}
}
