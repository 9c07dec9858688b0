/*
 * Holds one decoded vehicle as private fields with getters and setters. Decoders create it with a
 * time and channel, then set whatever their input provides and leave the rest at their defaults.
 * The axle count and the axle list are kept separately, so setting one never changes the other,
 * and the decoders here set both when their input gives both.
 */
package com.wellalin.traffic.common;

import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.TimedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One vehicle as the codec libraries decode it, before it becomes a GEOCOUNTS vehicle record:
 * time in milliseconds, channel, speed in kph, length in metres, class, gross weight and axles.
 * Speed, length, gross weight, wheelbase and air temperature are NaN when not measured.
 */
public class Vehicle implements TimedObject {
	private long time;
	private int channel;
	/**
	 * NaN is used rather than 0 so that a missing value can be told apart from a real reading of
	 * 0.
	 */
	private double speedKph = Double.NaN;
	private double lengthMeters = Double.NaN;
	/**
	 * Class and axle count stay 0 when the input gives none.
	 */
	private int vehicleClass;
	private int numberOfAxles;
	private double grossWeightKg = Double.NaN;
	private long vehicleID;
	private double temperatureSurfaceC;
	private double temperatureAirC = Double.NaN;
	/**
	 * Axles run in order from the front, each holding its spacing to the axle before and its mass.
	 */
	private final List<AxleRec> axles = new ArrayList<AxleRec>();
	private double wheelbaseMeters = Double.NaN;
	private String idTag;
	private int qc;

	public Vehicle(long time, int channel) {
		this.time = time;
		this.channel = channel;
	}

	@Override
	public long getTime() {
		return time;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public double getSpeed() {
		return speedKph;
	}

	public void setSpeed(double speedKph) {
		this.speedKph = speedKph;
	}

	public double getLength() {
		return lengthMeters;
	}

	public void setLength(double lengthMeters) {
		this.lengthMeters = lengthMeters;
	}

	public int getVehicleClass() {
		return vehicleClass;
	}

	public void setVehicleClass(int vehicleClass) {
		this.vehicleClass = vehicleClass;
	}

	public int getNumberOfAxles() {
		return numberOfAxles;
	}

	public void setNumberOfAxles(int numberOfAxles) {
		this.numberOfAxles = numberOfAxles;
	}

	public double getGrossWeightKg() {
		return grossWeightKg;
	}

	public void setGrossWeightKg(double kg) {
		grossWeightKg = kg;
	}

	/** The equipment's own number for the vehicle, 0 when it gives none. */
	public long getVehicleID() {
		return vehicleID;
	}

	public void setVehicleID(long vehicleID) {
		this.vehicleID = vehicleID;
	}

	/** The road surface temperature in degrees C when the vehicle passed. */
	public double getTemperatureSurface() {
		return temperatureSurfaceC;
	}

	public void setTemperatureSurface(double degreesC) {
		temperatureSurfaceC = degreesC;
	}

	/** The air temperature in degrees C when the vehicle passed, NaN when not measured. */
	public double getTemperatureAir() {
		return temperatureAirC;
	}

	public void setTemperatureAir(double degreesC) {
		temperatureAirC = degreesC;
	}

	/** Adds an axle behind those already there: its spacing to the axle before (0 for the first) and its mass. */
	public AxleRec addAxle(double spacingToPreviousMeters, double massKg) {
		AxleRec a = new AxleRec();
		a.aspaceMeters = spacingToPreviousMeters;
		a.amassKg = massKg;
		// Axles are appended at the end, so they must be added front to back.
		axles.add(a);
		return a;
	}

	/**
	 * This returns the live list, so callers can change axles in place.
	 */
	public List<AxleRec> getAxles() {
		return axles;
	}

	public double getWheelbase() {
		return wheelbaseMeters;
	}

	public void setWheelbase(double wheelbaseMeters) {
		this.wheelbaseMeters = wheelbaseMeters;
	}

	/** A tag identifying the vehicle, such as its number plate, or null. */
	public String getIdTag() {
		return idTag;
	}

	public void setIdTag(String idTag) {
		this.idTag = idTag;
	}

	/** Quality flags as the equipment gives them; 0 means no fault. */
	public int getQc() {
		return qc;
	}

	public void setQc(int qc) {
		this.qc = qc;
	}
}
