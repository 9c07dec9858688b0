/*
 * Reads a multi-sheet midblock count workbook into one SwatAllianceNormalTallyData. Sheets without
 * the report title in their first cell are skipped. The first titled sheet sets the site,
 * location, date, direction channels and interval, and every titled sheet then adds its own
 * interval rows with its own date. The workbook is kept so close can release it.
 */
package com.wellalin.traffic.codecs.swatalliance;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

/**
 * Reads an "Actual, Midblock Report" workbook: one sheet per day, each titled so in cell A1, then
 * "Site", "Location" and "Date" (a date cell; labels in column A, values in column B), then a row
 * reading "Time" in column A and the directions ("Northbound", ...) across, with a last "Total"
 * column, then one row per interval: its time of day and the count of each direction, up to a blank
 * row or one reading "Total". Every sheet counts the same directions.
 */
public class SwatAllianceMidblockReportDecoder {

	public static final String TITLE = "Actual, Midblock Report";

	/**
	 * Held only so close can release the workbook passed to load.
	 */
	private Spreadsheet ss;

	public static boolean canConvert(Spreadsheet ss) {
		return TITLE.equalsIgnoreCase(ss.getSheet(0).asString(0, 1));
	}

	public SwatAllianceNormalTallyData load(Spreadsheet ss) throws Exception {
		this.ss = ss;
		SwatAllianceNormalTallyData result = new SwatAllianceNormalTallyData();
		for (int s = 0; s < ss.getNumberOfSheets(); s++) {
			WorkSheet ws = ss.getSheet(s);
			if (!TITLE.equalsIgnoreCase(ws.asString(0, 1))) continue;
			// Labels are looked up in column A and values read from column B. A missing date or
			// Time row rejects the sheet.
			long date = ws.asTime(1, ws.findLabel("Date"));
			int row = ws.findLabel("Time");
			if (date == 0 || row == 0) throw new Exception("Sheet " + ws.getName() + " has no Date or no Time row");
			// The header, channels and interval come from the first titled sheet only, so later
			// sheets must list the same directions in the same order.
			if (result.header.siteID == null) {
				result.header.siteID = ws.asString(1, ws.findLabel("Site"));
				result.header.location = ws.asString(1, ws.findLabel("Location"));
				result.header.date = date;
				// Columns are read until a blank cell or the "Total" column; every direction cell
				// must name a known compass direction.
				for (int col = 1; ws.asString(col, row) != null && !ws.asString(col, row).equalsIgnoreCase("Total"); col++) {
					Compass dir = Compass.fromString(ws.asString(col, row));
					if (dir == Compass.UNKNOWN) throw new Exception("Unknown direction " + ws.asString(col, row));
					result.addChannel(dir);
				}
				// Taken from the first two interval rows, for example 07:00 and 07:15 give 15.
				// With a single row the interval is left unchanged.
				if (ws.asString(0, row + 2) != null) result.intervalMins = (int) ((ws.asTime(0, row + 2) - ws.asTime(0, row + 1)) / 60000);
			}
			// Counts start on the row after Time and are tied to this sheet's own date.
			result.readCounts(ws, row + 1, date);
		}
		return result;
	}

	public void close() {
		if (ss != null) ss.close();
		ss = null;
	}
}
