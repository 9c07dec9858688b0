/*
 * Holds the crossings that either Kistler decoder reads, in the order they appear in the download.
 */
package com.wellalin.traffic.codecs.kistler;

import java.util.ArrayList;
import java.util.List;

/**
 * The crossings of one Kistler WIM logger download, in file order.
 */
public class KistlerWIMLoggerDataFile
{
	public final List<FullCrossingRecord> vehicles = new ArrayList<>();
}
