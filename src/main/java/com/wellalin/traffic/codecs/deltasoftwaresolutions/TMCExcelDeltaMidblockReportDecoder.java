/*
 * Turns a midblock workbook into one header plus one DSS_DirTab per direction sheet, each holding
 * counts by interval start, lane and class. read parses the Report Info sheet first, because the
 * number of classes it finds sets the width of every lane block on the direction sheets. Callers
 * then give each lane a channel with setChannel. addDataToTally copies one lane's interval into a
 * tally by matching that channel. The spreadsheet is held in a field from canInterpret or load
 * until close.
 */
package com.wellalin.traffic.codecs.deltasoftwaresolutions;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Reads a midblock report workbook. Its "Report Info" sheet lists, labels in column A and values
 * in column B, "Project Number", "Station ID", "Date" (a date cell) and "Report Type" (here
 * "Midblock"), and the vehicle classes across the "Classes" row from column B. Every other sheet
 * is one direction, named by it ("Northbound", "East", ...): its first row reads "Time" in column
 * A and "Lane 1", "Lane 2", ... over the first column of each lane's block, its second row names
 * each block's classes, and one row per interval follows: its start (a date cell) in column A and
 * the counts by lane and class. A sheet ends at the first row without a date in column A.
 */
public class TMCExcelDeltaMidblockReportDecoder {

	/**
	 * This sheet holds the header and is skipped when the direction sheets are read.
	 */
	public static final String REPORT_INFO = "Report Info";

	/** The report's details from its Report Info sheet, as both report types write them. */
	public static class DSS_Header {
		public String ProjectNumber, StationID, ReportType;
		public long date;
		public int numberOfClasses;

		public long getDate() {
			return date;
		}

		public String getStationID() {
			return StationID;
		}

		/**
		 * Fills h from the label/value pairs in columns A and B, and counts the class names on the
		 * Classes row.
		 */
		static void read(WorkSheet info, DSS_Header h) throws Exception {
			h.ProjectNumber = info.asString(1, info.findLabel("Project Number"));
			h.StationID = info.asString(1, info.findLabel("Station ID"));
			h.ReportType = info.asString(1, info.findLabel("Report Type"));
			h.date = info.asTime(1, info.findLabel("Date"));
			// numberOfClasses starts at 0 and counts the filled cells from column B on; class
			// names in B, C and D give 3.
			int classes = info.findLabel("Classes");
			while (info.asString(h.numberOfClasses + 1, classes) != null) h.numberOfClasses++;
			// A sheet without a station, a date or any class is refused, since the direction
			// sheets cannot be read without the class count.
			if (h.StationID == null || h.date == 0 || h.numberOfClasses == 0) throw new Exception("The " + REPORT_INFO + " sheet needs a Station ID, a Date and the Classes");
		}

		/** True when the workbook's Report Info sheet names this report type. */
		static boolean isReportType(Spreadsheet ss, String type) {
			WorkSheet info = ss.getSheet(REPORT_INFO);
			// A missing Report Type value gives null, which equalsIgnoreCase treats as no match.
			return info != null && type.equalsIgnoreCase(info.asString(1, info.findLabel("Report Type")));
		}
	}

	public static class DSS_Data_Header extends DSS_Header {
		/**
		 * One entry per direction sheet, in workbook order.
		 */
		private final List<DSS_DirTab> dirs = new ArrayList<DSS_DirTab>();

		public int numberOfClasses() {
			return numberOfClasses;
		}

		public List<DSS_DirTab> allDirs() {
			return dirs;
		}
	}

	/** One direction's sheet: its lanes' counts by interval, and the channel given to each lane. */
	public static class DSS_DirTab {
		public final ChannelDirEnum dir;
		public final int lanes;
		/**
		 * Every entry is 0 until setChannel is called, so a lane with no channel set matches only
		 * a tally on channel 0.
		 */
		private final int[] channels;
		/**
		 * Keyed by interval start; each value is indexed [lane][class], both counted from 0.
		 */
		private final Map<Long, int[][]> counts = new HashMap<Long, int[][]>();

		DSS_DirTab(ChannelDirEnum dir, int lanes) {
			this.dir = dir;
			this.lanes = lanes;
			channels = new int[lanes];
		}

		public void setChannel(int lane, int channelID) {
			channels[lane] = channelID;
		}
	}

	public static class DeltaSS_Data {
		public final DSS_Data_Header header = new DSS_Data_Header();

		/** The start of every interval of any direction, in order. */
		public List<Long> getTimes() {
			// The TreeSet merges times that several sheets share and keeps them in ascending
			// order.
			TreeSet<Long> times = new TreeSet<Long>();
			for (DSS_DirTab tab : header.dirs) times.addAll(tab.counts.keySet());
			return new ArrayList<Long>(times);
		}

		/**
		 * Sets the tally's classes (from class ID 1) and motorized total from the counts of the lane
		 * given the tally's channel, in the interval starting at date. False when that lane has no
		 * such interval.
		 */
		public boolean addDataToTally(long date, VehicleTallyRec tally) {
			for (DSS_DirTab tab : header.dirs) {
				for (int l = 0; l < tab.lanes; l++) {
					// Lanes on other channels, and tabs that lack this interval, are passed over.
					if (tab.channels[l] != tally.getChannel() || !tab.counts.containsKey(date)) continue;
					int[] classes = tab.counts.get(date)[l];
					for (int c = 0; c < classes.length; c++) {
						// Class IDs start at 1, so the count at array index 0 goes to class 1.
						tally.countsVehType.set(c + 1, classes[c]);
						// The counts are added to the tally's existing motorized total rather than
						// replacing it.
						tally.trafficmonitoring.totalMotorized += classes[c];
					}
					// Only the first lane found on the channel is used.
					return true;
				}
			}
			return false;
		}
	}

	private Spreadsheet ss;

	public boolean canInterpret(byte[] data) {
		try {
			// The workbook stays open in ss after the check, until close is called.
			ss = Spreadsheet.create(data);
			return DSS_Header.isReportType(ss, "Midblock");
		} catch (Exception e) {
			return false;
		}
	}

	public DeltaSS_Data load(File input) throws Exception {
		ss = Spreadsheet.create(input, true);
		DeltaSS_Data result = new DeltaSS_Data();
		read(ss, result);
		return result;
	}

	/** Reads the Report Info sheet and every direction sheet, as both report types lay them out. */
	static void read(Spreadsheet ss, DeltaSS_Data result) throws Exception {
		DSS_Header.read(ss.getSheet(REPORT_INFO), result.header);
		for (int s = 0; s < ss.getNumberOfSheets(); s++) {
			WorkSheet ws = ss.getSheet(s);
			// The name match ignores case, just as in isReportType.
			if (ws.getName().equalsIgnoreCase(REPORT_INFO)) continue;
			Compass dir = Compass.fromString(ws.getName());
			// Every sheet other than Report Info must be named by a direction, or the whole read
			// fails.
			if (dir == Compass.UNKNOWN) throw new Exception("Sheet " + ws.getName() + " names no direction");
			// Lanes are counted from the header row, one block of n columns each; with n = 3 the
			// cells checked are at columns 1, 4, 7 and so on, until one is empty.
			int n = result.header.numberOfClasses, lanes = 0;
			while (ws.asString(1 + lanes * n, 1) != null) lanes++;
			DSS_DirTab tab = new DSS_DirTab(ChannelDirEnum.fromCode(dir.code()), lanes);
			// Rows from 3 on are data, running down to the first row without a date.
			for (int row = 3; ws.asTime(0, row) > 0; row++) {
				int[][] counts = new int[lanes][n];
				for (int l = 0; l < lanes; l++)
					for (int c = 0; c < n; c++) counts[l][c] = ws.asInteger(1 + l * n + c, row);
				// A repeated interval start on the same sheet overwrites the earlier row.
				tab.counts.put(ws.asTime(0, row), counts);
			}
			result.header.dirs.add(tab);
		}
	}

	public void close() {
		if (ss != null) ss.close();
		ss = null;
	}
}
