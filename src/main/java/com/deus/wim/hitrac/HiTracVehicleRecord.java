/*
 * Holds one decoded HiTrac vehicle, filled by HiTrac100Parser or HiTracBinDecoder, and converts it
 * to a Vehicle for the common traffic code.
 */
package com.deus.wim.hitrac;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
 * One HiTrac vehicle: its number in the file (from 1), time, lane, speed (km/h), length (m), class, vendor status flags, air
 * temperature (NaN when not recorded), axle weights (kg) and axle spacings (m, spacing i from
 * axle i to axle i+1).
 */
public class HiTracVehicleRecord implements TrafficFileDecoder.VehicleRecordBuilder
{
	long id, time;
	int lane, vclass, status;
	double speedKph, lengthMeters, tempAir = Double.NaN;
	double[] axleKg, spacingM;

	@Override
	public Vehicle toVehicle()
	{
		Vehicle v = new Vehicle( time, lane );
		v.setVehicleID( id );
		v.setSpeed( speedKph );
		v.setLength( lengthMeters );
		v.setVehicleClass( vclass );
		v.setQc( status );
		v.setTemperatureAir( tempAir );
		double gross = 0;
		for( int i = 0; i < axleKg.length; i++ )
		{
			// The first axle gets spacing 0 and axle i the spacing from axle i-1: spacings 3.5 and
			// 1.3 give axles at 0, 3.5 and 1.3.
			v.addAxle( i == 0 ? 0 : spacingM[i - 1], axleKg[i] );
			gross += axleKg[i];
		}
		// The gross weight is the sum of the axle weights.
		v.setGrossWeightKg( gross );
		return v;
	}
}
