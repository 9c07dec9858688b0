/*
 * Lists the equipment sources the converters know, each constant carrying the text a user sees.
 * Code refers to the constant and display uses getDescription.
 */
package com.wellalin.traffic.filters;

/**
 * The makers of counting equipment, and the agencies and firms whose file layouts the converters
 * read, each with the name shown to a user.
 */
public enum EquipmentVendor {
	/**
	 * Constants run in alphabetical order of their names, ignoring case. ordinal and compareTo
	 * follow this declaration order, so inserting a constant shifts the ordinals of those after
	 * it.
	 */
	Afemas("Afemas"),
	AppliedTraffic("Applied Traffic"),
	ARRB("ARRB"),
	Aurizon("Aurizon"),
	CEOS("CEOS"),
	CityLink("CityLink"),
	Cross("Cross"),
	DeltaSoftwareSolutions("Delta Software Solutions"),
	DiamondTraffic("Diamond Traffic"),
	ECM("ECM"),
	EcoCounter("Eco-Counter"),
	ETG("ETG"),
	FHWA("FHWA"),
	GoldenRiver("Golden River"),
	HoustonRadar("Houston Radar"),
	HRTraffic("HR Traffic"),
	Innovary("Innovary Tech"),
	IRD("IRD"),
	ISS("Image Sensing Systems"),
	Kistler("Kistler"),
	LaDOTD("Louisiana DOTD"),
	Logiroad("Logiroad"),
	Metrocount("MetroCount"),
	MHCorbin("MH Corbin"),
	Mikros("Mikros"),
	Miovision("Miovision"),
	NHVR("NHVR"),
	Peek("Peek"),
	Placemeter("Placemeter"),
	QDOTMR("Queensland DTMR"),
	QualityCounts("Quality Counts"),
	RelTrafData("Reliable Traffic Data"),
	RTANSW("RTA NSW"),
	SwatAlliance("Swat Alliance"),
	TDC("TDC Systems"),
	TimeMark("TimeMark"),
	TrackMyRide("TrackMyRide"),
	Vanjee("Vanjee"),
	VehicleCounts("VehicleCounts"),
	VicRoads("VicRoads"),
	WaveTronix("Wavetronix"),
	Wellalin("Wellalin"),
	WVDOT("West Virginia DOT");

	/**
	 * Display text only; it often differs from the constant name, so valueOf does not accept it.
	 */
	private final String description;

	EquipmentVendor(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
