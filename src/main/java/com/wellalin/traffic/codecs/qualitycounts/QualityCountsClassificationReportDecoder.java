/*
 * Reads the per-direction class tables of a Quality Counts classification report. Each table adds
 * one channel, with its direction from the line just above the column line. Each interval line
 * becomes a tally with a count per class number from the column line and the Total column as the
 * motorized total.
 */
package com.wellalin.traffic.codecs.qualitycounts;

import com.wellalin.traffic.common.Compass;

import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.util.List;

/**
 * Reads a "Classification Report": for each direction, a line "Direction: Northbound" and a table
 * "Time 1 2 … 13 Total" of counts by FHWA class. Each direction becomes a channel, numbered from 1
 * in the report's order.
 */
public class QualityCountsClassificationReportDecoder extends QualityCountsReportDecoder {

	@Override
	String title() {
		return "Classification Report";
	}

	@Override
	void readTable(List<String> lines, int columnLine, RawTrafficData data) throws Exception {
		WKClassificationSystemName._fhwaschemef.set(data.header.T);
		// Takes the next number after the channels already added, so the first table gets 1 and
		// the next 2.
		int channelID = data.header.getNumberOfChannels() + 1;
		// The direction line must sit directly above the column line.
		String direction = lines.get(columnLine - 1);
		data.header.S.addChannel(channelID).to1.setDir(ChannelDirEnum.fromCode(Compass.fromString(value(direction)).code()));
		// For "Time 1 2 … 13 Total" this gives 15 columns: the time, 13 class numbers and the
		// total last.
		String[] columns = lines.get(columnLine).trim().split("\\s+");
		String[] v;
		// Stops at the first line that is not an interval, such as a totals line or the end of the
		// lines.
		for (int i = columnLine + 1; i < lines.size() && (v = values(lines.get(i))) != null; i++) {
			VehicleTallyRec t = createTally(data, channelID, v);
			// Class numbers come from the column headings, not from column positions.
			for (int c = 1; c < columns.length - 1; c++) t.countsVehType.set(Integer.parseInt(columns[c]), Integer.parseInt(v[c]));
			t.trafficmonitoring.totalMotorized = Integer.parseInt(v[columns.length - 1]);
		}
	}
}
