/*
 * Groups GPS records by vehicle name. TrackMyRideGPSFileDecoder adds records through add, then
 * sorts each vehicle's list in place by time.
 */
package com.trackmyride;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The positions of a TrackMyRide GPS CSV export, by vehicle name.
 */
public class TrackMyRideGPSFile {
	/**
	 * LinkedHashMap keeps names in the order they first appear.
	 */
	final Map<String, List<TrackMyRideGPSRecord>> byVehicle = new LinkedHashMap<String, List<TrackMyRideGPSRecord>>();

	void add(TrackMyRideGPSRecord rec) {
		byVehicle.computeIfAbsent(rec.name, n -> new ArrayList<TrackMyRideGPSRecord>()).add(rec);
	}

	/** The vehicles in the order they first appear. */
	public Collection<String> vehicleIDs() {
		return byVehicle.keySet();
	}

	/** The vehicle's positions in time order. */
	public List<TrackMyRideGPSRecord> get(String vehicleID) {
		// Returns null for a name with no records.
		return byVehicle.get(vehicleID);
	}
}
