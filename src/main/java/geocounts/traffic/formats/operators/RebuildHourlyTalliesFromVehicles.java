/*
 * Rebuilds tallies from the vehicle records in three passes. The first registers every vehicle's
 * channel and finds the first and last period start. The second creates an empty tally for every
 * channel and period in that span, and the third counts each vehicle into its tally, found by a
 * channel@start key. avgSpeedKph holds a running sum of speeds until the end, when it is divided
 * by the motorized count.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ClassifiedSpeedDef;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces the tallies with hourly tallies counted from the vehicles: one tally per channel per hour
 * from the first vehicle's hour to the last one's, hours without vehicles counting 0. Each tally
 * holds the motorized total (vehicles on a crossing channel count as pedestrians instead) and,
 * when the vehicles carry a class, the count per class; when the
 * tally definition has speed bins (TS), the count per bin, speeds outside them in the first or
 * last. When the tally fields already hold speeda, each tally also gets its motorized vehicles' average speed.
 * A subclass may rebuild tallies of another duration instead of hours.
 */
public class RebuildHourlyTalliesFromVehicles implements RawTrafficDataOperator {
	private final TallyDurationEnum duration;

	public RebuildHourlyTalliesFromVehicles() {
		this(TallyDurationEnum.hr);
	}

	protected RebuildHourlyTalliesFromVehicles(TallyDurationEnum duration) {
		this.duration = duration;
	}

	@Override
	public void operate(RawTrafficData data) throws Exception {
		// Old tallies go first, so with no vehicles the result has no tallies, only the duration
		// and the motorized field set.
		data.clearTallies();
		data.header.T.TD = duration;
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		if (data.numberOfObservations() == 0) return;
		boolean hasClass = data.header.VV.hasField(VehicleFieldsEnum.vclass);
		boolean hasSpeed = data.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.speeda);
		ClassifiedSpeedDef speedBins = data.header.T.TS;
		long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
		for (VehicleRec v : data.observations()) {
			// Channels seen only in vehicles get a definition, so each vehicle's channel has
			// tallies and the crossing lookup below can find it.
			data.header.S.addChannel(v.getChannel());
			long hour = start(v.getTime());
			first = Math.min(first, hour);
			last = Math.max(last, hour);
		}
		Map<String, VehicleTallyRec> byChannelHour = new HashMap<String, VehicleTallyRec>();
		for (long hour = first; hour <= last; hour += duration.getMSecs()) {
			for (ChannelData ch : data.header.getAllChannels()) {
				// The sub-period number comes from the start's minute, as getTimeActualStart
				// expects.
				VehicleTallyRec t = data.header.T.create(ch.getChannelID(), duration.getHourlySubPeriod(RawFmtUtils.getMinute(hour)), hour);
				byChannelHour.put(ch.getChannelID() + "@" + hour, t);
				data.addTally(t);
			}
		}
		for (VehicleRec v : data.observations()) {
			VehicleTallyRec t = byChannelHour.get(v.getChannel() + "@" + start(v.getTime()));
			if (data.header.S.getChannel(v.getChannel()).crossing) t.trafficmonitoring.totalPedestrians++;
			else {
				t.trafficmonitoring.totalMotorized++;
				if (hasSpeed) t.trafficmonitoring.avgSpeedKph += v.speedKph;
			}
			if (hasClass) t.countsVehType.add(v.otherClassifications.vclassType[0], 1);
			if (speedBins.isRecording()) {
				// Allocated on the first vehicle counted, sized to the defined number of bins.
				if (t.countsSpeed.length == 0) t.countsSpeed = new int[speedBins.numberOfBins];
				t.countsSpeed[speedBins.binOf(v.speedKph)]++;
			}
		}
		if (hasSpeed)
			for (VehicleTallyRec t : data.tallies())
				t.trafficmonitoring.avgSpeedKph = t.trafficmonitoring.totalMotorized > 0 ? t.trafficmonitoring.avgSpeedKph / t.trafficmonitoring.totalMotorized : Double.NaN;
	}

	/** The start of the tally period that holds time. */
	private long start(long time) {
		// Periods start at multiples of the duration counted from the epoch, and floorMod keeps
		// this true for times before it. Example with hours: 5400000 ms gives 3600000.
		return time - Math.floorMod(time, duration.getMSecs());
	}
}
