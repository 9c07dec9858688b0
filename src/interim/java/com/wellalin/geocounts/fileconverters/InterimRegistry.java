package com.wellalin.geocounts.fileconverters;

import geocounts.GeoCountsRawFileConverterInfo;

/**
 * Interim stand-in, only while converters are still excluded from the build: the real registry in
 * src/main/java names every converter, so it cannot compile until they all do. This stand-in (package-private, so its file name may differ and the excludes do not catch it) has
 * the members AbstractTrafficFileConverter reads and no formats. The registry issue deletes it and
 * the src/interim source root.
 */
enum TrafficCountConverterRegistry {
	;

	public final GeoCountsRawFileConverterInfo info = new GeoCountsRawFileConverterInfo();
}
