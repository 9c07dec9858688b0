package com.wellalin.traffic.common;

/**
 * The station a raw file is aggregated for.
 */
public class TrafficMonitoringStation {
	public final String stationID;

	public TrafficMonitoringStation(String stationID) {
		this.stationID = stationID;
	}
}
