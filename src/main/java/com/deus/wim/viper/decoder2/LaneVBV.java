/*
 * Holds one vehicle as ViperBinary2.read decodes it and ViperBinary2.toVehicle converts it. Its
 * values are already scaled from the file's integers to metric units.
 */
package com.deus.wim.viper.decoder2;

/**
 * One vehicle of a Viper binary 2 file.
 */
public class LaneVBV {
	/** Logical lane, the key of the file's lane settings. */
	public int Lane;
	/** Local time in milliseconds, held as if it were UTC. */
	public long Time;
	public long VehicleID;
	public double SpeedKPH, LengthM;
	public int Class;
	/**
	 * Has one entry fewer than AxleWeightsKg, and entry a - 1 is the gap before axle a.
	 */
	public double[] AxleSpacingsM = new double[0];
	public double[] AxleWeightsKg = new double[0];
	/** Surface temperature in degrees Celsius, when the file records it. */
	public double SurfaceTempC;
	/** Quality flags as recorded; 0 is a good record. */
	public int QC;
}
