/*
 * Turns a turning movement workbook into a Cover and TurningMovementData. canInterpret probes both
 * sheets without throwing. loadFile reads the cover, infers the interval length from the first two
 * distinct start times, then stores each DATA row's class counts under its period, approach and
 * exit leg. The spreadsheet is closed even when reading fails.
 */
package gov.wvdot.traffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.io.File;

/**
 * Reads a turning movement count workbook. Its "COVER" sheet lists, labels in column A, "STATION
 * ID", "DATE" (a date cell), "LOCATION", "COUNTY", "LATITUDE", "LONGITUDE" and "ROUTE 1" to "ROUTE
 * 4": each route row gives the leg's direction ("N", "E", ...) in column B and the route in column
 * C. Its "DATA" sheet has a header row, then one row per interval and turn: the interval's start (a
 * date cell), the approach leg, the movement ("L", "T", "R", "U") and the counts of classes 0 to 16,
 * up to the first row without a date.
 */
public class TurningMovementXLSDecoder {

	public static class Route {
		public Compass direction;
		public String description;
	}

	public static class Cover {
		public String STATION_ID, LOCATION, COUNTY;
		public double LATITUDE, LONGITUDE;
		public long DATE;
		public final Route[] ROUTES = new Route[4];

		public long getDate() {
			return DATE;
		}

		public String getStationID() {
			return STATION_ID;
		}
	}

	public static class TurningMovementExcelFile {
		public final Cover cover = new Cover();
		public TurningMovementData data;
	}

	public boolean canInterpret(byte[] data) {
		try {
			Spreadsheet ss = Spreadsheet.create(data);
			// Any failure to open the workbook or find a sheet counts as not interpretable; a row
			// of 0 means the label is absent, as readCover also treats it.
			return ss.getSheet("COVER").findLabel("STATION ID") > 0 && "MOVEMENT".equalsIgnoreCase(ss.getSheet("DATA").asString(2, 1));
		} catch (Exception e) {
			return false;
		}
	}

	public TurningMovementExcelFile loadFile(File input) throws Exception {
		Spreadsheet ss = Spreadsheet.create(input, true);
		try {
			TurningMovementExcelFile result = new TurningMovementExcelFile();
			readCover(ss.getSheet("COVER"), result.cover);
			WorkSheet ws = ss.getSheet("DATA");
			// Data starts at row 2, and each row carries getMaximum() = 17 counts in columns 3 to
			// 19.
			int row = 2, classes = new WvDOHVehicleClassifier().getMaximum();
			long t0 = ws.asTime(0, row), t1 = t0;
			// Scans forward until the start time changes or the times run out: rows at 08:00,
			// 08:00, 08:15 give t1 = 08:15 and 15-minute periods. If every row shares one time, t1
			// stays t0 and the length defaults to 15.
			for (int r = row; ws.asTime(0, r) > 0 && t1 == t0; r++) t1 = ws.asTime(0, r);
			if (t0 == 0) throw new Exception("No counts in the DATA sheet");
			result.data = new TurningMovementData(t1 > t0 ? (int) ((t1 - t0) / 60000) : 15);
			for (; ws.asTime(0, row) > 0; row++) {
				int approach = Compass.fromString(ws.asString(1, row)).code();
				TurningMovementData.Movement m = TurningMovementData.Movement.fromString(ws.asString(2, row));
				// Compass code 0 marks an unreadable approach; one such row stops the whole load.
				if (approach == 0 || m == null) throw new Exception("Row " + row + " names no approach and movement");
				int[] counts = new int[classes];
				for (int c = 0; c < classes; c++) counts[c] = ws.asInteger(3 + c, row);
				// The exit leg is derived from the movement and the approach code.
				result.data.setTMCounts(result.data.timePeriodAt(ws.asTime(0, row)), approach, m.destination(approach), counts);
			}
			return result;
		} finally {
			ss.close();
		}
	}

	private static void readCover(WorkSheet ws, Cover cover) throws Exception {
		cover.STATION_ID = ws.asString(1, ws.findLabel("STATION ID"));
		cover.DATE = ws.asTime(1, ws.findLabel("DATE"));
		cover.LOCATION = ws.asString(1, ws.findLabel("LOCATION"));
		cover.COUNTY = ws.asString(1, ws.findLabel("COUNTY"));
		cover.LATITUDE = ws.asDouble(1, ws.findLabel("LATITUDE"));
		cover.LONGITUDE = ws.asDouble(1, ws.findLabel("LONGITUDE"));
		if (cover.STATION_ID == null) throw new Exception("The COVER sheet has no STATION ID");
		for (int r = 0; r < cover.ROUTES.length; r++) {
			int row = ws.findLabel("ROUTE " + (r + 1));
			// A missing ROUTE label leaves that slot null, so callers must expect null entries
			// among the four.
			if (row == 0) continue;
			cover.ROUTES[r] = new Route();
			cover.ROUTES[r].direction = Compass.fromString(ws.asString(1, row));
			// An empty route column becomes an empty string, never null.
			cover.ROUTES[r].description = ws.asString(2, row) == null ? "" : ws.asString(2, row);
		}
	}
}
