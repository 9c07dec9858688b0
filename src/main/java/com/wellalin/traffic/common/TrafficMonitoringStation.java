package com.wellalin.traffic.common;

/**
 * The station a raw file is aggregated for, as the host program hands it to an aggregator.
 */
public class TrafficMonitoringStation {
}
