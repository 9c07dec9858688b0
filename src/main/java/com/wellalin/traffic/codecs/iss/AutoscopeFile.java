/*
 * Filled by AutoscopeFileDecoder.load and read by toGC: detector IDs from the list line, CPUs in
 * the order first seen, and intervals in file order.
 */
package com.wellalin.traffic.codecs.iss;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * What an Autoscope data collector file holds: the detectors it lists, the CPUs its intervals came
 * from, and one interval record per detector per period.
 */
public class AutoscopeFile {
	/** One detector's counts over one period; speed in kph. */
	public static class Interval {
		public String cpu;
		public int detector, minutes, volume;
		public long time;
		public double occupancyPct, speedKph;
	}

	public String sourceName;
	public final Set<String> CPUs = new LinkedHashSet<String>();
	/**
	 * Sorted and package-private so the decoder can fill it; getDetectorIDs hands out this same
	 * set.
	 */
	final Set<Integer> detectorIDs = new TreeSet<Integer>();
	public final List<Interval> intervals = new ArrayList<Interval>();

	/** The detectors named on the file's "Detector ID List" line. */
	public Set<Integer> getDetectorIDs() {
		return detectorIDs;
	}
}
