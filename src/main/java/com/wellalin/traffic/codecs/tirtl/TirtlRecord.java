/*
 * Holds one decoded vehicle as public fields and turns it into a Vehicle. toVehicle combines
 * getTime and getChannel, so its two flags decide whether local time is used and whether vehicles
 * travelling against their lane get a channel of their own.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.GregorianCalendar;

/**
 * One vehicle of a TIRTL (or HARE) file.
 */
public class TirtlRecord {
	/** Vehicles with a negative speed go to the channel of their lane plus this, when asked. */
	public static final int OPPOSITE_CHANNEL_OFFSET = 50;

	/**
	 * Milliseconds since the epoch in UTC; getTime adds the zone offset only when asked to.
	 */
	public long timeUTC;
	/** Minutes to add to the UTC time for the station's local time. */
	public int TimeZone_AddMinutes;
	public int Lane = 1;
	/** km/h, negative against the lane's direction. */
	public double SpeedKPH;
	public int Class, Axles;
	public double LengthM, WheelBaseM;
	public String stationDescription;
	private String numberPlate;

	public String getNumberPlate() {
		return numberPlate;
	}

	public void setNumberPlate(String numberPlate) {
		this.numberPlate = numberPlate;
	}

	public boolean hasAxleInfo() {
		return Axles > 0;
	}

	public GregorianCalendar getTime(boolean addTimezoneToTime) {
		// The 60000L literal makes the product a long; for example, 600 minutes adds 600 * 60000 =
		// 36,000,000 ms.
		return RawFmtUtils.newGregorianCalendar(timeUTC + (addTimezoneToTime ? TimeZone_AddMinutes * 60000L : 0));
	}

	public int getChannel(boolean convertNegSpeedToChannel) {
		// Lane 2 with SpeedKPH -60 gives channel 52 when the flag is set, else 2; a speed of
		// exactly 0 stays on its lane.
		return convertNegSpeedToChannel && SpeedKPH < 0 ? Lane + OPPOSITE_CHANNEL_OFFSET : Lane;
	}

	public Vehicle toVehicle(boolean convertNegSpeedToChannel, boolean addTimezoneToTime) {
		Vehicle v = new Vehicle(getTime(addTimezoneToTime).getTimeInMillis(), getChannel(convertNegSpeedToChannel));
		// The sign has already chosen the channel, so only the magnitude is kept.
		v.setSpeed(Math.abs(SpeedKPH));
		v.setLength(LengthM);
		v.setVehicleClass(Class);
		v.setNumberOfAxles(Axles);
		v.setWheelbase(WheelBaseM);
		v.setIdTag(numberPlate);
		return v;
	}
}
