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
 * holds the motorized total and, when the vehicles carry a class, the count per class; when the
 * tally definition has speed bins (TS), the count per bin, speeds outside them in the first or
 * last. When the tally fields already hold speeda, each tally also gets its vehicles' average speed.
 */
public class RebuildHourlyTalliesFromVehicles implements RawTrafficDataOperator {

	@Override
	public void operate(RawTrafficData data) throws Exception {
		data.clearTallies();
		data.header.T.TD = TallyDurationEnum.hr;
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		if (data.numberOfObservations() == 0) return;
		boolean hasClass = data.header.VV.hasField(VehicleFieldsEnum.vclass);
		boolean hasSpeed = data.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.speeda);
		ClassifiedSpeedDef speedBins = data.header.T.TS;
		long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
		for (VehicleRec v : data.observations()) {
			data.header.S.addChannel(v.getChannel());
			long hour = RawFmtUtils.trimHour(v.getTime()).getTimeInMillis();
			first = Math.min(first, hour);
			last = Math.max(last, hour);
		}
		Map<String, VehicleTallyRec> byChannelHour = new HashMap<String, VehicleTallyRec>();
		for (long hour = first; hour <= last; hour += RawFmtUtils.MSEC_IN_HOUR) {
			for (ChannelData ch : data.header.getAllChannels()) {
				VehicleTallyRec t = data.header.T.create(ch.getChannelID(), 0, hour);
				byChannelHour.put(ch.getChannelID() + "@" + hour, t);
				data.addTally(t);
			}
		}
		for (VehicleRec v : data.observations()) {
			VehicleTallyRec t = byChannelHour.get(v.getChannel() + "@" + RawFmtUtils.trimHour(v.getTime()).getTimeInMillis());
			t.trafficmonitoring.totalMotorized++;
			if (hasClass) t.countsVehType.add(v.otherClassifications.vclassType[0], 1);
			if (hasSpeed) t.trafficmonitoring.avgSpeedKph += v.speedKph;
			if (speedBins.isRecording()) {
				if (t.countsSpeed.length == 0) t.countsSpeed = new int[speedBins.numberOfBins];
				t.countsSpeed[Math.max(0, Math.min(speedBins.numberOfBins - 1, (int) Math.floor((v.speedKph - speedBins.firstKph) / speedBins.stepKph)))]++;
			}
		}
		if (hasSpeed)
			for (VehicleTallyRec t : data.tallies())
				if (t.trafficmonitoring.totalMotorized > 0) t.trafficmonitoring.avgSpeedKph /= t.trafficmonitoring.totalMotorized;
	}
}
