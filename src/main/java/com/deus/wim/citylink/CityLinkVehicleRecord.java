/*
 * Holds one vehicle row of the WIMS export as raw field values, filled directly by WIMSReader, and
 * turns it into a Vehicle on demand. The time is parsed from the stored text, and the logical lane
 * is passed to the Vehicle constructor along with it.
 */
package com.deus.wim.citylink;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

/**
 * One WIMS vehicle: departure time ("yyyy-MM-dd HH:mm:ss.SSS"), logical lane, speed, length, gross
 * weight, axle count and Austroads 94 class.
 */
public class CityLinkVehicleRecord
{
	/**
	 * Package-private so that WIMSReader can fill the fields directly; nothing checks their values
	 * when they are set.
	 */
	String departure_timestamp;
	int lane_logical, axle_count, vclass;
	double speed_kmh, length_m, gross_weight_kg;

	public long getTime()
	{
		// The timestamp text is parsed here, on every call, so WIMSReader never checks it.
		return RawFmtUtils.parseUniversalDateTime23( departure_timestamp );
	}

	public Vehicle toVehicle()
	{
		Vehicle v = new Vehicle( getTime(), lane_logical );
		v.setSpeed( speed_kmh );
		v.setLength( length_m );
		v.setGrossWeightKg( gross_weight_kg );
		v.setNumberOfAxles( axle_count );
		v.setVehicleClass( vclass );
		return v;
	}
}
