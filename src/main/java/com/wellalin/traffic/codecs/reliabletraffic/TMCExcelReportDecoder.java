/*
 * Reads a turning movement count workbook into a TurningMovementData with a header. load takes the
 * interval and the header fields from the first class sheet. It then reads every class sheet's
 * grid into shared time periods, using the sheet's ClassSystem ordinal as the class index.
 * Pedestrian columns are added to one combined crossing count per approach rather than per class.
 * The workbook is closed on both success and failure.
 */
package com.wellalin.traffic.codecs.reliabletraffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.io.File;

/**
 * Reads a turning movement count report workbook with one sheet per vehicle class, each named by
 * its ClassSystem value. The first class sheet opens with a header block (labels in column A,
 * values in column B): "Site Code", "Comment 1", "Comment 2" and the street of each approach under
 * "Northbound", "Southbound", "Eastbound" and "Westbound". Every class sheet then holds a grid: a
 * row naming the approaches by their travel direction ("Southbound" over the first column of its
 * block), below it a row reading "Start Time" in column A and the movements ("Right", "Thru",
 * "Left", "U-Turn", "Peds") under each approach, then one row per interval: its start (a date cell)
 * in column A and the counts. The grid ends at the first row without a date in column A.
 */
public class TMCExcelReportDecoder {

	/** The vehicle classes, in the order of their counts. */
	public enum ClassSystem {
		/**
		 * Sheet names and class indexes both come from these constants, so their order sets which
		 * class each sheet's counts go to.
		 */
		Cars, Buses, Trucks
	}

	public static class Approach {
		private final String street;

		Approach(String street) {
			this.street = street;
		}

		public String Street() {
			return street;
		}
	}

	public static class RTHeader {
		public String siteCode, comment1, comment2;
		public Approach NB, SB, EB, WB;

		public String getStationID() {
			return siteCode;
		}
	}

	public static class RTTMF extends TurningMovementData {
		public final RTHeader header = new RTHeader();

		RTTMF(int intervalMins) {
			super(intervalMins);
		}
	}

	/**
	 * Needs a Start Time row on every class sheet and a Comment 2 label on the first. Any
	 * exception while opening or reading the data counts as not interpretable.
	 */
	public boolean canInterpret(byte[] data) {
		try {
			Spreadsheet ss = Spreadsheet.create(data);
			for (ClassSystem cs : ClassSystem.values()) {
				WorkSheet ws = ss.getSheet(cs.name());
				if (ws == null || ws.findLabel("Start Time") == 0) return false;
			}
			return ss.getSheet(ClassSystem.values()[0].name()).findLabel("Comment 2") > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public RTTMF load(File input) throws Exception {
		Spreadsheet ss = Spreadsheet.create(input, true);
		try {
			WorkSheet first = ss.getSheet(ClassSystem.values()[0].name());
			int row = first.findLabel("Start Time");
			if (row == 0) throw new Exception("No Start Time row in sheet " + first.getName());
			// The first two interval starts give the interval; a zero first time means there are
			// no interval rows.
			long t0 = first.asTime(0, row + 1), t1 = first.asTime(0, row + 2);
			if (t0 == 0) throw new Exception("No intervals in sheet " + first.getName());
			// Starts of 07:00 and 07:15 give 15. With one row, or times not increasing, 15 is
			// used.
			RTTMF result = new RTTMF(t1 > t0 ? (int) ((t1 - t0) / 60000) : 15);
			// Labels are searched in column A and the value is read from column B of the same row.
			result.header.siteCode = first.asString(1, first.findLabel("Site Code"));
			result.header.comment1 = first.asString(1, first.findLabel("Comment 1"));
			result.header.comment2 = first.asString(1, first.findLabel("Comment 2"));
			result.header.NB = new Approach(first.asString(1, first.findLabel("Northbound")));
			result.header.SB = new Approach(first.asString(1, first.findLabel("Southbound")));
			result.header.EB = new Approach(first.asString(1, first.findLabel("Eastbound")));
			result.header.WB = new Approach(first.asString(1, first.findLabel("Westbound")));
			for (ClassSystem cs : ClassSystem.values()) readGrid(ss.getSheet(cs.name()), cs.ordinal(), result);
			return result;
		} finally {
			ss.close();
		}
	}

	private static void readGrid(WorkSheet ws, int classIndex, RTTMF result) throws Exception {
		int row = ws.findLabel("Start Time");
		if (row == 0) throw new Exception("No Start Time row in sheet " + ws.getName());
		int nClasses = ClassSystem.values().length;
		// Rows are read until column A no longer holds a time, so a blank or text row ends the
		// grid.
		for (int r = row + 1; ws.asTime(0, r) > 0; r++) {
			TurningMovementData.TimePeriod tp = result.timePeriodAt(ws.asTime(0, r));
			// Carries over from column to column, because only a block's first column has a
			// direction above it.
			int approach = 0;
			for (int col = 1; ws.asString(col, row) != null; col++) {
				String bound = ws.asString(col, row - 1);
				// a block's travel direction is written over its first column; traffic travelling
				// north enters from the south leg.
				if (bound != null) approach = Compass.fromString(bound) == Compass.UNKNOWN ? 0 : (Compass.fromString(bound).code() + 3) % 8 + 1;
				// The grid's first column must have a known direction above it.
				if (approach == 0) throw new Exception("No approach over column " + (col + 1) + " in sheet " + ws.getName());
				String movement = ws.asString(col, row);
				int count = ws.asInteger(col, r);
				if (movement.equalsIgnoreCase("Peds")) {
					result.setCrossingType(approach, TurningMovementData.TypeOfCrossingDataEnum.combined);
					int[] cw = result.getCrossingCounts(tp, approach, true);
					// One crossing count per period and approach, created on first use and shared
					// by every class sheet, so peds from all sheets are summed into it.
					if (cw == null) result.setCrossingCounts(tp, approach, true, cw = new int[1]);
					cw[0] += count;
					continue;
				}
				TurningMovementData.Movement m = TurningMovementData.Movement.fromString(movement);
				if (m == null) throw new Exception("Unknown movement " + movement + " in sheet " + ws.getName());
				// The destination leg follows from the movement and the entry approach.
				result.addTMCount(tp, approach, m.destination(approach), classIndex, nClasses, count);
			}
		}
	}
}
