/*
 * Sorts tallies, vehicles or both, chosen by a bit mask given at construction.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawTrafficData;

/**
 * Sorts the data by time: the tallies when what has bit 1 set, the vehicles when it has bit 2
 * set (3 sorts both).
 */
public class SortByTime implements RawTrafficDataOperator {
	private final int what;

	public SortByTime(int what) {
		this.what = what;
	}

	@Override
	public void operate(RawTrafficData data) throws Exception {
		if ((what & 1) != 0) data.sortTallies();
		// The two checks are independent, so 0 sorts nothing and higher bits are ignored.
		if ((what & 2) != 0) data.sortObservations();
	}
}
