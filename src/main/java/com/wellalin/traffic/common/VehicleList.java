/*
 * An ArrayList of Vehicle kept in decoding order, adding no behaviour of its own.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;

/**
 * Vehicles in the order they were decoded.
 */
public class VehicleList extends ArrayList<Vehicle> {
	private static final long serialVersionUID = 1L;
}
