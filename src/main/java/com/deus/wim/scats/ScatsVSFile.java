/*
 * Keeps the periods SCATSBinFileReader appends, in file order. Every accessor looks up a period by
 * its index. A period past the end, or an intersection missing from a period, gives an empty
 * result instead of an error.
 */
package com.deus.wim.scats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A SCATS VS day file: a header date and a list of consecutive 15 minute periods. Each period maps
 * an intersection (site) ID to its detector volumes, keyed by detector number.
 */
public class ScatsVSFile {

	public static class Header {
		public Date date;
	}

	private final Header header = new Header();
	final List<Map<Integer, Map<Integer, Integer>>> periods = new ArrayList<>();

	public Header getHeader() { return header; }

	private Map<Integer, Integer> volumes(int intID, int period) {
		// A missing intersection gives a new empty map, so callers always get a map they can read.
		Map<Integer, Integer> v = period < periods.size() ? periods.get(period).get(intID) : null;
		return v == null ? new TreeMap<>() : v;
	}

	public int[] getIntersectionIds(int period) {
		if (period >= periods.size()) return new int[0];
		return periods.get(period).keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public int[] getChannelsForIntersection(int intID, int period) {
		return volumes(intID, period).keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Volumes as [period][detector], each row as long as the largest detector number of the
	 * intersection plus one. A detector absent in a period counts 0.
	 */
	public int[][] getCounts(int intID) {
		// With no detectors at all, the rows have length 1.
		int maxDetector = 0;
		for (int p = 0; p < periods.size(); p++) {
			for (int det : volumes(intID, p).keySet()) maxDetector = Math.max(maxDetector, det);
		}
		// Detectors 1 and 4 give rows of 5, where columns 0, 2 and 3 stay 0.
		int[][] counts = new int[periods.size()][maxDetector + 1];
		for (int p = 0; p < periods.size(); p++) {
			for (Map.Entry<Integer, Integer> e : volumes(intID, p).entrySet()) counts[p][e.getKey()] = e.getValue();
		}
		return counts;
	}
}
