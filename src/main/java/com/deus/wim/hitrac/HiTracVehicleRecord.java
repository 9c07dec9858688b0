package com.deus.wim.hitrac;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
 * One HiTrac vehicle: time, lane, speed (km/h), length (m), class, vendor status flags, air
 * temperature (NaN when not recorded), axle weights (kg) and axle spacings (m, spacing i from
 * axle i to axle i+1).
 */
public class HiTracVehicleRecord implements TrafficFileDecoder.VehicleRecordBuilder
{
	long time;
	int lane, vclass, status;
	double speedKph, lengthMeters, tempAir = Double.NaN;
	double[] axleKg, spacingM;

	@Override
	public Vehicle toVehicle()
	{
		return null;
	}
}
