/*
 * Holds one CRD V record as parsed by CRDReader, plus the values calibrate derives from it, and
 * converts it to a Vehicle. The raw fields are final. channel is set afterwards through
 * CRDDataFile.setVehicleChannel. speedKph, massKg and spacingM stay unset until calibrate runs,
 * and grossKg and toVehicle need it to have run.
 */
package com.deus.wim.culway;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.TimedObject;

/**
 * A vehicle record of a CRD file: the time its first axle reached detector 1, its location, the
 * time (ms) the first axle took from detector 1 to detector 2 (0 or less when detector 2 missed
 * it), each later axle's time (ms) after the first and each axle's strain signal area. Speed,
 * axle masses and spacings come from calibrate.
 */
public class CRDVehicleRec implements TimedObject
{
	final long time;
	final int loc;
	final double detectorMs;
	final double[] axleMs, area;
	int channel;
	double speedKph;
	double[] massKg, spacingM;

	CRDVehicleRec( long time, int loc, double detectorMs, double[] axleMs, double[] area )
	{
		this.time = time;
		this.loc = loc;
		this.detectorMs = detectorMs;
		this.axleMs = axleMs;
		this.area = area;
	}

	@Override
	public long getTime()
	{
		return time;
	}

	/**
	 * An axle's mass is sens * (area * speed / inf) ^ nlp, the first axle's times the steer
	 * factor; an axle's spacing is the speed times its time after the axle before it.
	 */
	void calibrate( CulwayCalibrationFactors cal, double speedMps )
	{
		speedKph = speedMps * 3.6;
		massKg = new double[area.length];
		spacingM = new double[area.length];
		for( int i = 0; i < area.length; i++ )
		{
			// Example: sens 10, area 50, 20 m/s, inf 2 and nlp 1 give 10 × (50 × 20 / 2) = 5,000
			// kg, which the first axle then multiplies by the steer factor.
			massKg[i] = cal.getSensitivity() * Math.pow( area[i] * speedMps / cal.getInfluenceLength(), cal.getNonLinearPower() );
			// spacingM[0] stays 0. At 20 m/s, an axle 150 ms after the one before it is 3 m behind
			// it.
			if( i == 0 ) massKg[i] *= cal.getSteerFactor();
			else spacingM[i] = speedMps * (axleMs[i] - axleMs[i - 1]) / 1000.0;
		}
	}

	double grossKg()
	{
		double sum = 0;
		// Throws NullPointerException if calibrate has not run, because massKg is then null.
		for( double m : massKg ) sum += m;
		return sum;
	}

	public Vehicle toVehicle()
	{
		Vehicle v = new Vehicle( time, channel );
		v.setSpeed( speedKph );
		v.setGrossWeightKg( grossKg() );
		// Axles are added in order, each with its spacing from the axle before (0 for the first)
		// and its mass.
		for( int i = 0; i < massKg.length; i++ ) v.addAxle( spacingM[i], massKg[i] );
		return v;
	}
}
