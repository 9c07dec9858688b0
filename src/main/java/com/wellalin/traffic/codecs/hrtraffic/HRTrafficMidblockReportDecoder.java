/*
 * Checks and reads the first sheet of an hourly midblock workbook. canConvert only looks for the
 * labels. load reads the site header, adds one channel per lane column in order, then has the
 * tally data read the hour rows. The spreadsheet given to load is kept so close can release it.
 */
package com.wellalin.traffic.codecs.hrtraffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

/**
 * Reads the first sheet of a midblock report workbook of hourly counts: "Site Number", "Site Name"
 * and "Date" (a date cell; labels in column A, values in column B), then a row reading "Hour" in
 * column A and "Lane 1", "Lane 2", ... across, a row reading "Direction" with each lane's direction
 * ("N", "South", ...), then one row per hour: its start (a time of day) and each lane's count, up to
 * a blank row or one reading "Total".
 */
public class HRTrafficMidblockReportDecoder {

	private Spreadsheet ss;

	public static boolean canConvert(Spreadsheet ss) {
		WorkSheet ws = ss.getSheet(0);
		int row = ws.findLabel("Direction");
		// Column A of the row just above Direction must read Hour; load later reads the lane
		// headers from that same row.
		return ws.findLabel("Site Number") > 0 && row > 1 && "Hour".equalsIgnoreCase(ws.asString(0, row - 1));
	}

	public HRTrafficNormalTallyData load(Spreadsheet ss) throws Exception {
		this.ss = ss;
		WorkSheet ws = ss.getSheet(0);
		HRTrafficNormalTallyData result = new HRTrafficNormalTallyData();
		result.header.siteID = ws.asString(1, ws.findLabel("Site Number"));
		result.header.location = ws.asString(1, ws.findLabel("Site Name"));
		result.header.date = ws.asTime(1, ws.findLabel("Date"));
		if (result.header.siteID == null || result.header.date == 0) throw new Exception("No Site Number or Date");
		int row = ws.findLabel("Direction");
		// Lane columns run from column B until the Hour row goes blank, so the first lane becomes
		// the first channel.
		for (int col = 1; ws.asString(col, row - 1) != null; col++) {
			Compass dir = Compass.fromString(ws.asString(col, row));
			if (dir == Compass.UNKNOWN) throw new Exception(ws.asString(col, row - 1) + " has no direction");
			result.addChannel(dir);
		}
		result.readCounts(ws, row + 1, result.header.date);
		return result;
	}

	public void close() {
		if (ss != null) ss.close();
		ss = null;
	}
}
