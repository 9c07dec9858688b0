/*
 * Reads an intersection count workbook into TurningMovementData. load matches the class row to a
 * class system, takes the interval length from the first two time cells and reads the study
 * details. It then walks each interval row across its columns, carrying the last leg and movement
 * seen, so each count lands on an approach and either a movement and class or a pedestrian
 * crossing. The workbook is closed on every exit, and canInterpret only checks that both sheets
 * and their labels exist.
 */
package com.wellalin.traffic.codecs.innovarytech;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an intersection report workbook. Its "Information" sheet lists, labels in column A and
 * values in column B, "Study Name", "Site Code" and "Start Date" (a date cell). Its "Turning
 * Movements" sheet has three header rows: the approach legs ("North", "East", ...), the movements
 * ("Right", "Thru", "Left", "U-Turn", or "Peds CW" and "Peds CCW" for pedestrians crossing the
 * leg each way), and the vehicle class of each column, in the row reading "Time" in column A. A
 * leg or movement is written over the first column of its block. One row per interval follows: the
 * time of day in column A, then the counts, up to a blank row or one reading "Total".
 */
public class TMCExcelInnovaryIntersectionReportDecoder {

	public static final String INFORMATION = "Information", TURNING_MOVEMENTS = "Turning Movements";

	/** The study's details from the Information sheet. */
	public static class Attributes {
		public String Study_Name, Site_Code;
		public long Start_Date;

		public static Attributes read(WorkSheet info) throws Exception {
			Attributes a = new Attributes();
			a.Study_Name = info.asString(1, info.findLabel("Study Name"));
			a.Site_Code = info.asString(1, info.findLabel("Site Code"));
			a.Start_Date = info.asTime(1, info.findLabel("Start Date"));
			// Study Name may stay null; the station ID and every interval time depend on the two
			// values checked here.
			if (a.Site_Code == null || a.Start_Date == 0) throw new Exception("The Information sheet needs a Site Code and a Start Date");
			return a;
		}
	}

	public static class InnoTechHeader {
		public Attributes attributes;

		public String getStationID() {
			return attributes.Site_Code;
		}
	}

	public static class InnoTechTMCF extends TurningMovementData {
		public final InnoTechHeader header = new InnoTechHeader();
		public InnoTechClassSystemSet useSet;
		private final String[] classNames;

		InnoTechTMCF(int intervalMins, int numberOfClasses) {
			super(intervalMins);
			classNames = new String[numberOfClasses];
		}

		public long getDate() {
			return header.attributes.Start_Date;
		}

		/** The report's own class names, in the order of the classification system. */
		public String[] getVehicleClassNamesInWKOrder() {
			return classNames;
		}
	}

	public boolean canInterpret(byte[] data) {
		try {
			Spreadsheet ss = Spreadsheet.create(data);
			return ss.getSheet(INFORMATION).findLabel("Study Name") > 0 && ss.getSheet(TURNING_MOVEMENTS).findLabel("Time") > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public InnoTechTMCF load(File input) throws Exception {
		Spreadsheet ss = Spreadsheet.create(input, true);
		try {
			WorkSheet ws = ss.getSheet(TURNING_MOVEMENTS);
			int row = ws.findLabel("Time");
			if (row < 3) throw new Exception("No header rows above Time in " + TURNING_MOVEMENTS);
			// the class of each vehicle column, keyed by column
			Map<Integer, String> classOf = new LinkedHashMap<Integer, String>();
			for (int col = 1; col <= lastColumn(ws, row); col++) {
				// Pedestrian columns have no class cell, so the class system is matched on vehicle
				// classes alone.
				if (ws.asString(col, row) != null) classOf.put(col, ws.asString(col, row));
			}
			InnoTechClassSystemSet set = InnoTechClassSystemSet.find(new java.util.HashSet<String>(classOf.values()));
			if (set == null) throw new Exception("No class system has the classes " + classOf.values());
			long t0 = ws.asTime(0, row + 1), t1 = ws.asTime(0, row + 2);
			// For example, 07:00 and 07:15 differ by 900000 ms, giving 15 minutes; when the second
			// time is not later than the first, 15 is used.
			InnoTechTMCF result = new InnoTechTMCF(t1 > t0 ? (int) ((t1 - t0) / 60000) : 15, set.WK.numberOfClasses);
			result.useSet = set;
			result.header.attributes = Attributes.read(ss.getSheet(INFORMATION));
			// The report's own spelling of each class lands at its place in the system's order.
			for (String name : classOf.values()) result.classNames[set.indexOf(name)] = name;

			for (int r = row + 1; ws.asString(0, r) != null && !ws.asString(0, r).equalsIgnoreCase("Total"); r++) {
				TurningMovementData.TimePeriod tp = result.addTimePeriod(result.getDate() + ws.asTime(0, r));
				int approach = 0;
				String movement = null;
				for (int col = 1; col <= lastColumn(ws, row); col++) {
					// A leg or movement is written once over its block, so the last one seen
					// carries across until a new one appears.
					if (ws.asString(col, row - 2) != null) approach = Compass.fromString(ws.asString(col, row - 2)).code();
					if (ws.asString(col, row - 1) != null) movement = ws.asString(col, row - 1);
					// Columns count from 0 at column A, so the message gives a 1-based number,
					// e.g. 2 for column B.
					if (approach == 0) throw new Exception("No approach leg over column " + (col + 1));
					int count = ws.asInteger(col, r);
					if (movement.toUpperCase().startsWith("PEDS")) {
						result.setCrossingType(approach, TurningMovementData.TypeOfCrossingDataEnum.separate);
						// The test is on the CCW ending because "CW" would match both, so "Peds
						// CW" counts as clockwise and "Peds CCW" as not.
						result.setCrossingCounts(tp, approach, !movement.toUpperCase().endsWith("CCW"), new int[] { count });
						continue;
					}
					TurningMovementData.Movement m = TurningMovementData.Movement.fromString(movement);
					if (m == null) throw new Exception("Unknown movement " + movement);
					result.addTMCount(tp, approach, m.destination(approach), set.indexOf(classOf.get(col)), set.WK.numberOfClasses, count);
				}
			}
			return result;
		} finally {
			ss.close();
		}
	}

	/** The last column holding a class or a pedestrian movement in the header rows. */
	private static int lastColumn(WorkSheet ws, int row) {
		int last = 0;
		// Pedestrian columns keep the scan going through the movement row; it stops at the first
		// column where both rows are blank.
		for (int col = 1; ws.asString(col, row) != null || ws.asString(col, row - 1) != null; col++) last = col;
		return last;
	}
}
