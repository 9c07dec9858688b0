/*
 * One parsed line of the export, filled field by field by TrackMyRideGPSFileDecoder.
 */
package com.trackmyride;

/**
 * One GPS position of a tracked vehicle.
 */
public class TrackMyRideGPSRecord {
	public String name;
	/** When the position was taken, local wall-clock time. */
	public long created_at_full;
	/** Speed in kph. */
	public double speed;
	/** Latitude then longitude, decimal degrees. */
	public double[] latLng;
}
