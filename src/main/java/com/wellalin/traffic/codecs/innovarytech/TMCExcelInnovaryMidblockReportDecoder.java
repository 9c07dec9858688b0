/*
 * Reads a midblock count workbook into per-interval tables. load reads the study details and maps
 * each column to a lane number, carrying the last lane header across its block. It also records
 * each lane's direction, matches the column classes to a class system, and stores one
 * lanes-by-class table per interval under its start time. The header later turns lane numbers into
 * channel directions and per-direction lane positions. The workbook is closed on every exit.
 */
package com.wellalin.traffic.codecs.innovarytech;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Reads a midblock report workbook. Its "Information" sheet is the intersection report's (see
 * TMCExcelInnovaryIntersectionReportDecoder). Its "Midblock Volumes" sheet has two header rows:
 * the lanes, numbered across the road with their direction ("Lane 1 North", "Lane 3 South"), each
 * over the first column of its block, and the vehicle class of each column, in the row reading
 * "Time" in column A. One row per 15-minute interval follows: its start (a time of day on the start
 * date, or a date cell) in column A, then the counts, up to a blank row or one reading "Total".
 */
public class TMCExcelInnovaryMidblockReportDecoder {

	public static final String MIDBLOCK_VOLUMES = "Midblock Volumes";

	public static class InnoTechMBHeader extends TMCExcelInnovaryIntersectionReportDecoder.InnoTechHeader {
		/** The direction of each lane by its number less one; null where the report has no such lane. */
		private Compass[] laneDirs = new Compass[0];

		public long getDate() {
			return attributes.Start_Date;
		}

		public int numberOfPossibleLanes() {
			return laneDirs.length;
		}

		public boolean hasLane(int lane) {
			return laneDirs[lane] != null;
		}

		/** The channel goes the lane's direction, in its place among the lanes going that way. */
		public void setChannelDef(int lane, ChannelData ch) {
			// place counts the lanes up to and including this one that share its direction. With
			// directions N, S, N, index 2 is the second N lane, so place is 2. The lane must
			// exist, since a null direction fails at code().
			int place = 0;
			for (int l = 0; l <= lane; l++)
				if (laneDirs[l] == laneDirs[lane]) place++;
			ch.to1.setDir(ChannelDirEnum.fromCode(laneDirs[lane].code()));
			ch.to1.lane = ChannelLaneData.fromCode(place);
		}
	}

	public static class InnoTechMBF {
		public final InnoTechMBHeader header = new InnoTechMBHeader();
		private InnoTechClassSystemSet set;
		/**
		 * Keyed by each interval's start in milliseconds; a repeated start time keeps only the
		 * last row's table.
		 */
		private final Map<Long, int[][]> tallies = new HashMap<Long, int[][]>();

		public WKClassificationSystemName getClassSystem() {
			return set.WK;
		}

		/** The start of each hour holding an interval, in order. */
		public List<Long> getHourTimes() {
			// The sorted set merges the intervals of each hour: 07:00 to 08:45 in 15-minute steps
			// give just 07:00 and 08:00.
			TreeSet<Long> hours = new TreeSet<Long>();
			for (Long time : tallies.keySet()) hours.add(RawFmtUtils.trimHour(time).getTimeInMillis());
			return new ArrayList<Long>(hours);
		}

		/**
		 * The counts of the interval starting at time by lane number less one, each indexed by class
		 * ID; null when the report has no such interval.
		 */
		public int[][] getTallies(long time) {
			return tallies.get(time);
		}
	}

	public boolean canInterpret(byte[] data) {
		try {
			Spreadsheet ss = Spreadsheet.create(data);
			return ss.getSheet(TMCExcelInnovaryIntersectionReportDecoder.INFORMATION).findLabel("Study Name") > 0 && ss.getSheet(MIDBLOCK_VOLUMES).findLabel("Time") > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public InnoTechMBF load(File input) throws Exception {
		Spreadsheet ss = Spreadsheet.create(input, true);
		try {
			InnoTechMBF result = new InnoTechMBF();
			result.header.attributes = TMCExcelInnovaryIntersectionReportDecoder.Attributes.read(ss.getSheet(TMCExcelInnovaryIntersectionReportDecoder.INFORMATION));
			WorkSheet ws = ss.getSheet(MIDBLOCK_VOLUMES);
			int row = ws.findLabel("Time");
			if (row < 2) throw new Exception("No lane row above Time in " + MIDBLOCK_VOLUMES);
			// the lane number of each column, and the lanes' directions
			Map<Integer, Integer> laneOf = new HashMap<Integer, Integer>();
			Map<Integer, Compass> dirs = new HashMap<Integer, Compass>();
			int lane = 0, lanes = 0;
			for (int col = 1; ws.asString(col, row) != null; col++) {
				String laneText = ws.asString(col, row - 1);
				if (laneText != null) {
					String[] words = laneText.split("\\s+");
					if (words.length != 3 || !words[0].equalsIgnoreCase("Lane") || Compass.fromString(words[2]) == Compass.UNKNOWN)
						throw new Exception("Not a lane and direction: " + laneText);
					lane = Integer.parseInt(words[1]);
					dirs.put(lane, Compass.fromString(words[2]));
					lanes = Math.max(lanes, lane);
				}
				// The first column needs its own lane header; later columns without one belong to
				// the last lane named.
				if (lane == 0) throw new Exception("No lane over column " + (col + 1));
				laneOf.put(col, lane);
			}
			result.header.laneDirs = new Compass[lanes];
			for (Map.Entry<Integer, Compass> e : dirs.entrySet()) result.header.laneDirs[e.getKey() - 1] = e.getValue();
			// Case-insensitive, so "Light" under several lanes counts once and find sees only the
			// distinct class names.
			TreeSet<String> classes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (int col : laneOf.keySet()) classes.add(ws.asString(col, row));
			result.set = InnoTechClassSystemSet.find(classes);
			if (result.set == null) throw new Exception("No class system has the classes " + classes);
			// Each row of a table is indexed by class ID, so slots below firstClass stay zero and
			// width reaches the last class ID.
			int firstClass = result.set.WK.firstClass, width = firstClass + result.set.WK.numberOfClasses;
			for (int r = row + 1; ws.asString(0, r) != null && !ws.asString(0, r).equalsIgnoreCase("Total"); r++) {
				long time = ws.asTime(0, r);
				// A time-of-day cell holds less than a day (07:15 is 26,100,000 ms), so the start
				// date is added; a full date cell is used as it is.
				if (time < RawFmtUtils.MSEC_IN_DAY) time += result.header.getDate();
				int[][] counts = new int[lanes][width];
				for (Map.Entry<Integer, Integer> e : laneOf.entrySet())
					counts[e.getValue() - 1][firstClass + result.set.indexOf(ws.asString(e.getKey(), row))] = ws.asInteger(e.getKey(), r);
				result.tallies.put(time, counts);
			}
			return result;
		} finally {
			ss.close();
		}
	}
}
