/*
 * Builds interval tallies from a volume export. Channels come from the column line, then each data
 * line yields one tally per direction column. readIntervals must run first, since it sets the
 * tally duration and the columnNames used by the rest.
 */
package com.wellalin.traffic.codecs.timemark;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.VehicleTallyRec;

import com.wellalin.traffic.common.Compass;

import java.io.File;
import java.util.List;

/**
 * Reads a TimeMark volume export: after the header, the column line "Date,Time,dir,dir,..." names
 * one direction per count column, and each line gives one interval's vehicle count per direction.
 * Each direction becomes a channel of the station, going that way where it is a compass point.
 */
public class TimeMarkVolDecoder extends TimeMarkDecoder {

	@Override
	public TimeMarkFile load(File input) throws Exception {
		TimeMarkFile result = new TimeMarkFile();
		List<String[]> rows = readIntervals(input, result);
		// Columns from 2 on are directions, met in column order, so column 2 becomes channel 1 and
		// column 3 channel 2.
		for (int c = 2; c < columnNames.length; c++) {
			ChannelData ch = result.header.rtdheader.S.addChannel(result.getChannelFromDir(columnNames[c]));
			ch.to1.setDir(ChannelDirEnum.fromCode(Compass.fromString(columnNames[c]).code()));
		}
		for (String[] f : rows) {
			long time = parseTime(f[0], f[1]);
			for (int c = 2; c < columnNames.length; c++) {
				// Column c's count goes to channel c − 1, the number the loop above gives distinct
				// column names in order.
				VehicleTallyRec t = result.header.rtdheader.T.create(c - 1, result.header.rtdheader.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(time)), time);
				t.trafficmonitoring.totalMotorized = Integer.parseInt(f[c]);
				result.tallies.add(t);
			}
		}
		return result;
	}
}
