/*
 * Maps the Class column text of a Miovision export to a fixed set of classes.
 */
package com.wellalin.traffic.codecs.miovision;

/**
 * The classes a Miovision CSV export counts, named as in its Class column.
 */
public enum MiovisionCSVClassificationEnum {
	Motorcycles, Car, Bus, Light, Medium, Heavy, Truck, Tram, Ped, Bike, Other;

	/** The class of that name, in any case; a name not listed is Other. */
	public static MiovisionCSVClassificationEnum fromString(String name) {
		// E.g. " bike " gives Bike, and "Pedestrians" gives Other.
		for (MiovisionCSVClassificationEnum c : values())
			if (c.name().equalsIgnoreCase(name.trim())) return c;
		return Other;
	}
}
