/*
 * Reads the first sheet of a turning movement workbook into TurningMovementData, one time period
 * per dated row and one count per movement column. canInterpret only checks that the two labels
 * are present. load works out the interval length from the first two rows, reads the site details,
 * then decodes each column heading into an approach and a movement. It always closes the workbook,
 * even when it throws.
 */
package com.wellalin.traffic.codecs.aurizondatatech;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.io.File;

/**
 * Reads the first sheet of a turning movement report workbook: "Site ID" and "Site Name" (labels in
 * column A, values in column B), then a row reading "Date/Time" in column A with one column per
 * movement, headed by the approach leg and the movement's letter: "NL", "NT", "NR", "NU" for left,
 * through, right and U-turn from the north leg, and "NP" for pedestrians crossing it. One row per
 * interval follows, its start (a date cell) in column A, up to the first row without a date. A
 * count not taken is written as -1.
 */
public class AurizonExcelTMCReportDecoder {

	public static class AurizonHeader {
		public String siteID, siteName;

		public String getStationID() {
			return siteID;
		}
	}

	public static class AurizonTMF extends TurningMovementData {
		public final AurizonHeader header = new AurizonHeader();

		AurizonTMF(int intervalMins) {
			super(intervalMins);
		}
	}

	public boolean canInterpret(byte[] data) {
		try {
			WorkSheet ws = Spreadsheet.create(data).getSheet(0);
			// Both labels must be found, since load needs the site row and the heading row.
			return ws.findLabel("Site ID") > 0 && ws.findLabel("Date/Time") > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public AurizonTMF load(File input) throws Exception {
		Spreadsheet ss = Spreadsheet.create(input, true);
		try {
			WorkSheet ws = ss.getSheet(0);
			int row = ws.findLabel("Date/Time");
			// The first two interval starts give the interval length, for example 07:00 and 07:15.
			long t0 = ws.asTime(0, row + 1), t1 = ws.asTime(0, row + 2);
			if (row == 0 || t0 == 0) throw new Exception("No Date/Time rows");
			// The gap is in milliseconds, so 07:00 to 07:15 gives 900000 / 60000 = 15 minutes; a
			// sheet with only one dated row falls back to 15.
			AurizonTMF result = new AurizonTMF(t1 > t0 ? (int) ((t1 - t0) / 60000) : 15);
			result.header.siteID = ws.asString(1, ws.findLabel("Site ID"));
			result.header.siteName = ws.asString(1, ws.findLabel("Site Name"));
			for (int r = row + 1; ws.asTime(0, r) > 0; r++) {
				TurningMovementData.TimePeriod tp = result.addTimePeriod(ws.asTime(0, r));
				// The loop walks the heading row across until an empty cell, so every heading
				// column is read for each interval.
				for (int col = 1; ws.asString(col, row) != null; col++) {
					String code = ws.asString(col, row);
					// All but the last letter names the approach leg, so "NL" gives "N"; a code of
					// 0 means the leg was not recognised.
					int approach = Compass.fromString(code.substring(0, code.length() - 1)).code();
					if (approach == 0) throw new Exception("Unknown movement " + code);
					int[] count = new int[] { ws.asInteger(col, r) };
					// A pedestrian column is stored as crossing counts, and continue keeps its "P"
					// from being looked up as a vehicle movement.
					if (code.toUpperCase().endsWith("P")) {
						result.setCrossingType(approach, TurningMovementData.TypeOfCrossingDataEnum.combined);
						result.setCrossingCounts(tp, approach, true, count);
						continue;
					}
					TurningMovementData.Movement m = TurningMovementData.Movement.fromString(code.substring(code.length() - 1));
					if (m == null) throw new Exception("Unknown movement " + code);
					// The movement letter and the approach together give the leg the vehicle
					// leaves by, which the count is stored against.
					result.setTMCounts(tp, approach, m.destination(approach), count);
				}
			}
			return result;
		} finally {
			ss.close();
		}
	}
}
