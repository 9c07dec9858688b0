/*
 * Folds sub-hour tallies into one hourly tally per channel and hour, keyed by a channel@hour
 * string so that hours come out in the order they are first met. A second map sums speed times
 * vehicles per hour, so the hourly average can be weighted afterwards. The old tallies are then
 * cleared and the hourly ones added, with the duration set to hr.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces sub-hour tallies with hourly ones: per channel and hour, the counts (motorized,
 * pedestrians, bikes, axles, class, speed and length bins) are added up and the average speed is
 * weighted by the motorized counts; other fields are not carried. Hours hold only the periods found;
 * nothing is filled in.
 */
public class RebuildHourlyTalliesFrom15m implements RawTrafficDataOperator {

	@Override
	public void operate(RawTrafficData data) throws Exception {
		// Hourly or longer data is left as it is.
		if (!data.header.T.TD.isSubHour()) return;
		Map<String, VehicleTallyRec> hourly = new LinkedHashMap<String, VehicleTallyRec>();
		Map<VehicleTallyRec, Double> speedSums = new LinkedHashMap<VehicleTallyRec, Double>();
		for (VehicleTallyRec t : data.tallies()) {
			long hour = RawFmtUtils.trimHour(t.getTimeActualStart()).getTimeInMillis();
			VehicleTallyRec h = hourly.computeIfAbsent(t.getChannel() + "@" + hour, k -> new VehicleTallyRec(t.getChannel(), 0, hour, TallyDurationEnum.hr));
			h.trafficmonitoring.totalMotorized += t.trafficmonitoring.totalMotorized;
			h.trafficmonitoring.totalPedestrians += t.trafficmonitoring.totalPedestrians;
			h.trafficmonitoring.totalBikes += t.trafficmonitoring.totalBikes;
			h.trafficmonitoring.totalAxles += t.trafficmonitoring.totalAxles;
			// Tallies with no motorized vehicles add nothing, so their average speed, possibly
			// NaN, cannot spoil the sum. Example: 10 vehicles at 50 and 30 at 70 sum to 2600,
			// which gives 65 over 40 vehicles.
			if (t.trafficmonitoring.totalMotorized > 0) speedSums.merge(h, t.trafficmonitoring.avgSpeedKph * t.trafficmonitoring.totalMotorized, Double::sum);
			for (int c = 0; c < t.countsVehType.length(); c++) h.countsVehType.add(c, t.countsVehType.get(c));
			h.countsSpeed = addBins(h.countsSpeed, t.countsSpeed);
			h.countsLength = addBins(h.countsLength, t.countsLength);
		}
		if (data.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.speeda)) {
			// An hour without vehicles has no average speed (NaN).
			for (VehicleTallyRec h : hourly.values()) {
				int n = h.trafficmonitoring.totalMotorized;
				// When n > 0, at least one tally merged into speedSums, so get does not return
				// null here.
				h.trafficmonitoring.avgSpeedKph = n > 0 ? speedSums.get(h) / n : Double.NaN;
			}
		}
		List<VehicleTallyRec> result = new ArrayList<VehicleTallyRec>(hourly.values());
		data.clearTallies();
		data.header.T.TD = TallyDurationEnum.hr;
		for (VehicleTallyRec h : result) data.addTally(h);
	}

	private static int[] addBins(int[] sum, int[] bins) {
		// Reuses sum when it is long enough, else widens it with zeros: sum {1,2} plus bins
		// {3,4,5} gives {4,6,5}.
		int[] result = sum.length >= bins.length ? sum : Arrays.copyOf(sum, bins.length);
		for (int i = 0; i < bins.length; i++) result[i] += bins[i];
		return result;
	}
}
