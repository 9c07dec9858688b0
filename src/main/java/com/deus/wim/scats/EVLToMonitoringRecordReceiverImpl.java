/*
 * Collects volumes from receiveVolume in nested sorted maps: site, then quarter-hour start, then
 * detector, then summed volume. writeAll turns each site into a WellalinPRNData with one
 * motorized-total tally per detector and quarter, and writes it as a GEOCOUNTS text file. Because
 * the maps are sorted, sites, quarters and detectors come out in order. All receiveVolume calls
 * must come before writeAll, which reads the maps without clearing them.
 */
package com.deus.wim.scats;

import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the detector volumes of an event log into 15 minute tallies, one GEOCOUNTS file per
 * site with one channel per detector.
 */
public class EVLToMonitoringRecordReceiverImpl {
	private static final TallyDurationEnum TD = TallyDurationEnum.m15;

	/** site, start of the quarter hour, detector: volume. */
	private final Map<Integer, TreeMap<Long, TreeMap<Integer, Integer>>> volumes = new TreeMap<>();

	/** Adds a detector's volume to the quarter hour that holds time. */
	public void receiveVolume(int site, int detector, long time, int volume) {
		// Rounds down to the quarter hour of the time count. A time 7 min 30 s into a quarter
		// loses those 450,000 ms.
		long quarter = time - time % TD.getMSecs();
		// merge adds to any volume already held for that site, quarter and detector, so repeated
		// events add up.
		volumes.computeIfAbsent(site, k -> new TreeMap<>()).computeIfAbsent(quarter, k -> new TreeMap<>()).merge(detector, volume, Integer::sum);
	}

	/** Writes one file per site into outputToDir and returns the files. */
	public List<File> writeAll(File outputToDir, String sourceFilename) throws Exception {
		List<File> result = new ArrayList<>();
		for (Map.Entry<Integer, TreeMap<Long, TreeMap<Integer, Integer>>> site : volumes.entrySet()) {
			WellalinPRNData data = new WellalinPRNData();
			data.header.F.FV.addSource(sourceFilename);
			data.header.S.SI.set(Integer.toString(site.getKey()));
			data.header.T.TD = TD;
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
			for (Map.Entry<Long, TreeMap<Integer, Integer>> quarter : site.getValue().entrySet()) {
				// Each tally is addressed by its hour start and the sub-period within that hour,
				// both taken from the quarter's start.
				long hour = RawFmtUtils.trimHour(quarter.getKey()).getTimeInMillis();
				int period = TD.getHourlySubPeriod(RawFmtUtils.getMinute(quarter.getKey()));
				for (Map.Entry<Integer, Integer> det : quarter.getValue().entrySet()) {
					data.header.S.addChannel(det.getKey());
					VehicleTallyRec vtr = data.header.T.create(det.getKey(), period, hour);
					vtr.trafficmonitoring.totalMotorized = det.getValue();
					data.addTally(vtr);
				}
			}
			// This runs after all tallies are added, so the station's start is set before the file
			// name below reads it.
			data.setStationStartStopFromTallies(true);
			RawTrafficDataFilename fn = RawTrafficDataFilename.create(site.getKey(), RawFmtUtils.newGregorianCalendar(data.header.S.SR.getStartTime()), 0);
			// The file name comes from the site and that station start.
			File f = new File(outputToDir, fn.toString());
			RawTrafficDataFileTXTEncoder.writeData(f, data);
			result.add(f);
		}
		return result;
	}
}
