/*
 * Builds interval tallies from a classification export, one tally per line, counted by direction
 * and class.
 */
package com.wellalin.traffic.codecs.timemark;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.List;

/**
 * Reads a TimeMark classification export ("... Cls.csv"): the column line is
 * "Date,Time,Dir,Total,1,2,...,n", one column per vehicle class, and each line gives one interval
 * of one direction: its total and its count per class. Class columns are numbered from 1.
 */
public class TimeMarkVolClsSpdDecoder extends TimeMarkDecoder {

	@Override
	public TimeMarkFile load(File input) throws Exception {
		TimeMarkFile result = new TimeMarkFile();
		List<String[]> rows = readIntervals(input, result);
		// Four columns precede the classes, so "Date,Time,Dir,Total,1,...,13" gives 17 − 4 = 13
		// classes.
		int classes = columnNames.length - 4;
		result.header.rtdheader.T.TC.setAll("timemark", classes, 1);
		for (String[] f : rows) {
			long time = parseTime(f[0], f[1]);
			// The sub-period within the hour comes from the start's minute, under the interval
			// length that readIntervals set; direction names become channels in first-met order.
			VehicleTallyRec t = result.header.rtdheader.T.create(result.getChannelFromDir(f[2]), result.header.rtdheader.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(time)), time);
			t.trafficmonitoring.totalMotorized = Integer.parseInt(f[3]);
			// Class c is read from column 3 + c, just after Total.
			for (int c = 1; c <= classes; c++) t.countsVehType.set(c, Integer.parseInt(f[3 + c]));
			result.tallies.add(t);
		}
		return result;
	}
}
