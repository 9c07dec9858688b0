/*
 * One parsed vehicle line of a server card file, turned by toVehicle into the common Vehicle.
 */
package com.wellalin.traffic.codecs.etg;

import com.wellalin.traffic.common.Vehicle;

/**
 * One line of the [VEHICLES] block of an ExcelTech server card file:
 *
 * <pre>
 * id,yyyy-MM-dd HH:mm:ss.SSS,lane,speed (kph),length (m),class,gross weight (kg),surface temperature (C)
 * </pre>
 *
 * Length, weight and temperature may be empty where the site does not measure them (0).
 */
public class ETCServerCard_VEHICLE {
	public long id;
	public long time;
	public int lane;
	public double speedKph, lengthM, weightKg, surfaceTempC;
	public int vclass;

	/**
	 * Every field is copied as it stands, so a length, weight or temperature that was empty in the
	 * file arrives as 0.
	 */
	public Vehicle toVehicle() {
		Vehicle v = new Vehicle(time, lane);
		v.setVehicleID(id);
		v.setSpeed(speedKph);
		v.setLength(lengthM);
		v.setVehicleClass(vclass);
		v.setGrossWeightKg(weightKg);
		v.setTemperatureSurface(surfaceTempC);
		return v;
	}
}
