/*
 * The data gathered from one turning movement count TDL file, which a decoder fills in: the
 * producer and version, the station section with its channels, and the counted events.
 */
package com.wellalin.traffic.codecs.afemas;

import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.VehicleRec;

import java.util.ArrayList;
import java.util.List;

/**
 * A turning movement count TDL file: who wrote it, the station with a channel per movement or
 * crossing, and one event per vehicle or pedestrian counted.
 */
public class TDLDecoderFile {
	public final RawTrafficDataHeader.ProducerVersion FV = new RawTrafficDataHeader.ProducerVersion();
	public final RawTrafficDataHeader.StationSection S = new RawTrafficDataHeader.StationSection();
	/**
	 * Holds one record per counted vehicle or pedestrian, in the order they are added.
	 */
	public final List<VehicleRec> events = new ArrayList<VehicleRec>();
}
