/*
 * One parsed Cross vehicle, which toVehicle copies field for field into the program's common
 * Vehicle.
 */
package com.wellalin.traffic.codecs.cross;

import com.wellalin.traffic.common.Vehicle;

/**
 * One vehicle of a Cross class logger: counter, time, lane, speed, length, Austroads 94 class and
 * the logger's status code (0 for a good record).
 */
public class CrossClassVehRec
{
	public long id, time;
	public int counterID, lane, vclass, status;
	public double speedKph, lengthMeters;

	public Vehicle toVehicle()
	{
		Vehicle v = new Vehicle( time, lane );
		v.setVehicleID( id );
		v.setSpeed( speedKph );
		v.setLength( lengthMeters );
		v.setVehicleClass( vclass );
		// The logger status goes into the vehicle's quality code unchanged.
		v.setQc( status );
		return v;
	}
}
