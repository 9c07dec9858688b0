/*
 * Reads a Logiroad text file in two passes over its lines. The header lines up to the column line
 * fill in the site, the categories, the date and a TurningMovementData sized by the interval. Each
 * later row then adds one count per category to its period and movement.
 */
package com.wellalin.traffic.codecs.logiroad;

import com.vaultagemedia.apputils.CopyUtils;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.TurningMovementData;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Reads a Logiroad turning movement count text file. "Name : value" lines come first:
 * "Vehicle category : Car;Lorry" (the categories, in the order of the count columns), "Site",
 * "Date" (dd/MM/yyyy) and "Interval" (minutes). Then a column line starting "Time;From;To" and one
 * line per period and movement, such as "07:15;S;E;12;3": the period's start, the legs the traffic
 * enters and leaves by, and a count per category.
 */
public class LogiroadTextDecoder {

	public LogiroadTxtFileData loadFile(File input) throws Exception {
		LogiroadTxtFileData result = new LogiroadTxtFileData();
		List<String> lines = CopyUtils.loadStrings(input, Integer.MAX_VALUE);
		String date = null;
		int row = 0;
		// The loop stops at the column line and leaves row on it; if there is no such line, row
		// ends at lines.size() and the check below throws.
		for (; row < lines.size() && !lines.get(row).startsWith("Time;"); row++) {
			String[] nameValue = lines.get(row).split(" : ", 2);
			if (nameValue.length < 2) continue;
			switch (nameValue[0].trim()) {
			case "Vehicle category":
				// valueOf is exact: a category not named in LogiroadClassificationSystem throws.
				for (String c : RawFmtUtils.split(nameValue[1], ';')) result.classes.add(LogiroadClassificationSystem.valueOf(c));
				break;
			case "Site":
				result.stationID = nameValue[1].trim();
				break;
			case "Date":
				date = nameValue[1].trim();
				break;
			case "Interval":
				result.tmd = new TurningMovementData(Integer.parseInt(nameValue[1].trim()));
				break;
			}
		}
		if (date == null || result.tmd == null || row == lines.size()) throw new IOException("Date, Interval or the Time;From;To line is missing in " + input.getName());
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("dd/MM/yyyy HH:mm");
		int n = result.classes.size();
		// Each row's time is joined to the header's single date; e.g. "07:15;S;E;12;3" with
		// categories Car;Lorry adds 12 cars and 3 lorries to movement S to E in the 07:15 period.
		for (String line : lines.subList(row + 1, lines.size())) {
			String[] f = RawFmtUtils.split(line, ';');
			// With two categories a row needs five fields; shorter lines are skipped.
			if (f.length < 3 + n) continue;
			TurningMovementData.TimePeriod tp = result.tmd.timePeriodAt(sdf.parse(date + " " + f[0]).getTime());
			int from = Compass.fromString(f[1]).code(), to = Compass.fromString(f[2]).code();
			for (int c = 0; c < n; c++) result.tmd.addTMCount(tp, from, to, c, n, Integer.parseInt(f[3 + c]));
		}
		if (result.tmd.getAllTimePeriods().isEmpty()) throw new IOException("No counts in " + input.getName());
		return result;
	}
}
