/*
 * Holds a decoded QTDF file and converts it into a RawTrafficData. toGCF sets the station ID,
 * label and location from the site items. It then builds channels from the channel lines, turns
 * each row into a tally for its sub-period, and widens the class set to the most class counts any
 * row has. Finally it derives the start and stop times and names the result from the site ID and
 * the starting hour.
 */
package com.wellalin.traffic.codecs.qtdf;

import com.wellalin.traffic.common.Compass;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A decoded QTDF file: the site's key=value items, the channel lines, the interval and the tally rows.
 */
public class QTDFile {
	public static class Row {
		public long time;
		public int channel, count;
		/** Counts of class 1 onward; empty when the file gives no classes. */
		public int[] classCounts;
	}

	public final TreeMap<String, String> site = new TreeMap<String, String>();
	public final List<String[]> channels = new ArrayList<String[]>();
	/**
	 * Stays 60 when the file has no INTERVAL block.
	 */
	public int intervalMinutes = 60;
	public final List<Row> rows = new ArrayList<Row>();

	/**
	 * Fills rtd with the site, channels and tallies and names it from the site ID and first tally's
	 * hour. A file without a site ID or without rows is refused.
	 */
	public RawTrafficDataPlusFilename toGCF(RawTrafficData rtd) throws Exception {
		// Keys were upper-cased when read, so any case of "id" in the file is found here.
		String id = site.get("ID");
		if (id == null) throw new Exception("QTDF file has no site ID");
		if (rows.isEmpty()) throw new Exception("QTDF file has no data rows");
		rtd.header.S.SI.set(id);
		if (site.containsKey("DESCRIPTION")) rtd.header.S.SL.addStationLabel(StationLabelElementField.description, site.get("DESCRIPTION"));
		// The location is set only when both coordinates are present.
		if (site.containsKey("LAT") && site.containsKey("LNG"))
			rtd.header.S.SG.setLatLng(new double[] { Double.parseDouble(site.get("LAT")), Double.parseDouble(site.get("LNG")) });
		for (String[] c : channels) {
			// Channel fields are id, compass direction and lane, by position; the direction word
			// goes through Compass to get the channel direction code.
			ChannelData ch = rtd.header.S.addChannel(Integer.parseInt(c[0]));
			ch.to1.setDir(ChannelDirEnum.fromCode(Compass.fromString(c[1]).code()));
			ch.to1.lane = ChannelLaneData.fromCode(Integer.parseInt(c[2]));
			if (c.length > 3) rtd.header.S.SL.addChannelLabel(ch.getChannelID(), StationLabelElementField.description, c[3]);
		}
		rtd.header.T.TD = TallyDurationEnum.fromMinutes(intervalMinutes);
		rtd.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		for (Row r : rows) {
			// Each row's channel is passed to addChannel as well, so a channel seen only in DATA
			// is still given to the header.
			rtd.header.S.addChannel(r.channel);
			// The sub-period comes from the minute of the row's time; with a 15-minute interval,
			// minute 40 falls in the third quarter of the hour.
			VehicleTallyRec t = rtd.header.T.create(r.channel, rtd.header.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(r.time)), r.time);
			t.trafficmonitoring.totalMotorized = r.count;
			// Class numbers start at 1, so classCounts[0] is class 1.
			for (int c = 0; c < r.classCounts.length; c++) t.countsVehType.set(c + 1, r.classCounts[c]);
			// The class set only grows: after a 13-class row, shorter rows do not shrink it.
			if (r.classCounts.length > rtd.header.T.TC.numberOfClasses) rtd.header.T.TC.setAll("qtdf", r.classCounts.length, 1);
			rtd.addTally(t);
		}
		rtd.setStationStartStopFromTallies(true);
		RawTrafficDataPlusFilename result = new RawTrafficDataPlusFilename(rtd);
		result.fileName.setStationID(id);
		// The file name's start is the first tally's time cut down to its hour.
		result.fileName.setStartDate(RawFmtUtils.trimHour(rtd.header.S.SR.getStartTime()));
		return result;
	}
}
