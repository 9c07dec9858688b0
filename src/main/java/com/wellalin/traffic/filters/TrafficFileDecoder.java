/*
 * Groups the types that vendor decoders share; a decoded record builds its Vehicle through
 * toVehicle.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

/**
 * Decoders of vendor traffic files.
 */
public interface TrafficFileDecoder {
	/** A decoded vendor record that can be turned into a Vehicle. */
	interface VehicleRecordBuilder {
		Vehicle toVehicle();
	}
}
