/*
 * Reads an Autoscope file into an AutoscopeFile and builds GEOCOUNTS tallies from it. load
 * consumes three fixed header lines, then turns each data line into an interval. toGC maps each
 * detector to a channel and each interval to a tally placed in its hourly sub-period.
 */
package com.wellalin.traffic.codecs.iss;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;

/**
 * Reads an Autoscope data collector file. Its first line is the title ("... Data Collector File"),
 * the second "Detector ID List: 1, 2, ...", the third the column names, and each line below one
 * detector's period: CPU,Detector,Date,Time,Interval,Volume,Occupancy,Speed, with the date as
 * MM/dd/yyyy, the period's start as HH:mm, its length in minutes and occupancy in percent.
 */
public class AutoscopeFileDecoder {

	/**
	 * metricOrUSCustomary tells the file's speed unit: true for kph, false for mph (converted to
	 * kph). With listedDetectorsOnly, lines of detectors missing from the list are skipped, though
	 * their CPU still counts as one of the file's.
	 */
	public AutoscopeFile load(File input, boolean metricOrUSCustomary, boolean listedDetectorsOnly) throws Exception {
		AutoscopeFile result = new AutoscopeFile();
		result.sourceName = input.getName();
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("MM/dd/yyyy HH:mm");
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			// The title line is discarded; the second line must hold the detector list after its
			// colon.
			reader.readLine();
			String list = reader.readLine();
			// Empty pieces, such as one after a trailing comma, are skipped.
			for (String id : RawFmtUtils.split(list.substring(list.indexOf(':') + 1), ','))
				if (!id.isEmpty()) result.detectorIDs.add(Integer.parseInt(id));
			// The column names are discarded; the fields below are read by position.
			reader.readLine();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Blank lines, including ones of only spaces, are skipped.
				if (line.trim().isEmpty()) continue;
				String[] f = RawFmtUtils.split(line, ',');
				AutoscopeFile.Interval i = new AutoscopeFile.Interval();
				i.cpu = f[0];
				i.detector = Integer.parseInt(f[1]);
				result.CPUs.add(i.cpu);
				if (listedDetectorsOnly && !result.detectorIDs.contains(i.detector)) continue;
				// Joining date and time matches the MM/dd/yyyy HH:mm pattern; a line that does not
				// parse throws out of load.
				i.time = sdf.parse(f[2] + " " + f[3]).getTime();
				i.minutes = Integer.parseInt(f[4]);
				i.volume = Integer.parseInt(f[5]);
				i.occupancyPct = Double.parseDouble(f[6]);
				// With metricOrUSCustomary false, 30 mph is stored as 30 × KPH_PER_MPH kph; with
				// true the value is kept as read.
				i.speedKph = Double.parseDouble(f[7]) * (metricOrUSCustomary ? 1 : RawFmtUtils.KPH_PER_MPH);
				result.intervals.add(i);
			}
		}
		return result;
	}

	/**
	 * One channel per detector and one tally per interval, with volume, occupancy and average speed;
	 * the tally length is the first interval's. The units record what the file's speeds were in.
	 */
	public RawTrafficData toGC(AutoscopeFile file, boolean metricOrUSCustomary) {
		RawTrafficData result = new RawTrafficData();
		result.header.F.FV.addSource(file.sourceName);
		result.header.F.FU.units = metricOrUSCustomary ? UnitsUsed.SystemOfUnits.metric : UnitsUsed.SystemOfUnits.uscustomary;
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		// An empty file still gets its source, units and tally fields, but no duration, channels
		// or tallies.
		if (file.intervals.isEmpty()) return result;
		// The first interval's length sets the tally duration for every interval.
		result.header.T.TD = TallyDurationEnum.fromMinutes(file.intervals.get(0).minutes);
		for (AutoscopeFile.Interval i : file.intervals) {
			result.header.S.addChannel(i.detector);
			// The sub-period comes from the start minute: with 15-minute tallies, an 08:45 start
			// falls in the hour's last quarter.
			VehicleTallyRec t = result.header.T.create(i.detector, result.header.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(i.time)), i.time);
			t.trafficmonitoring.totalMotorized = i.volume;
			t.trafficmonitoring.occupancyPct = i.occupancyPct;
			t.trafficmonitoring.avgSpeedKph = i.speedKph;
			result.addTally(t);
		}
		return result;
	}
}
