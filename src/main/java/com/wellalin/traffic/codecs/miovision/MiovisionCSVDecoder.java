/*
 * Reads a Miovision CSV export in one pass over its lines, sorting them into header values, the
 * column line and count rows. It then parses the header and lists the classes in the order they
 * first appear. The column names decide the mode: any name with a space means turning movement
 * counts in a TurningMovementData; otherwise counts by direction go into the RawTrafficData that
 * channelBlocks builds. In both modes each row adds its counts under its class index.
 */
package com.wellalin.traffic.codecs.miovision;

import com.vaultagemedia.apputils.CopyUtils;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.processor.TurningMovementData;

import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a Miovision CSV export. "Name,value" header lines come first: Study Name, Start Date
 * (yyyy-MM-dd), Start Time (HH:mm), Site Code and Interval (minutes). Then the column line
 * "Time,Class,…" and one line per interval and class, the time being the interval's start
 * (yyyy-MM-dd HH:mm). Each further column is either a movement, "Southbound Right", "Westbound
 * Thru", "Eastbound U-Turn", or "Northbound Peds" (pedestrians crossing that approach's leg), or,
 * in a count by direction, a bare direction such as "Northbound". Approaches are named by the way
 * their traffic heads, so Southbound traffic enters from the north leg.
 */
public class MiovisionCSVDecoder {

	public MiovisionCSVFileData loadFile(File input) throws Exception {
		MiovisionCSVFileData result = new MiovisionCSVFileData();
		Map<String, String> header = new HashMap<String, String>();
		String[] columns = null;
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : CopyUtils.loadStrings(input, Integer.MAX_VALUE)) {
			String[] f = RawFmtUtils.split(line, ',');
			if (columns != null) {
				// A count row needs a time, a class and at least one count field.
				if (f.length > 2) rows.add(f);
			} else if (f[0].equals("Time")) {
				columns = f;
			} else if (f.length > 1) {
				// Only the first two fields are kept; if a name repeats, the last value wins.
				header.put(f[0], f[1]);
			}
		}
		if (columns == null) throw new IOException("No Time,Class column line in " + input.getName());
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm");
		result.header.studyName = header.get("Study Name");
		result.header.siteCode = header.get("Site Code");
		// A missing Start Date, Start Time or Interval makes the parsing here throw.
		result.header.startDateTime = sdf.parse(header.get("Start Date") + " " + header.get("Start Time")).getTime();
		int interval = Integer.parseInt(header.get("Interval"));
		for (String[] row : rows) {
			// Rows Car, Bus, Car, Ped give classes [Car, Bus, Ped], so Ped counts land at index 2.
			MiovisionCSVClassificationEnum c = MiovisionCSVClassificationEnum.fromString(row[1]);
			if (!result.classes.contains(c)) result.classes.add(c);
		}
		int n = result.classes.size();

		boolean turns = false;
		// "Southbound Right" sets turning mode, while a file of bare directions such as
		// "Northbound" stays in direction mode; in turning mode every count column must hold two
		// words.
		for (int col = 2; col < columns.length; col++) turns |= columns[col].contains(" ");
		if (turns) result.tmd = new TurningMovementData(interval);
		else result.channelBlocks = channelBlocks(columns, interval, result.classes);
		Map<String, VehicleTallyRec> tallies = new HashMap<String, VehicleTallyRec>();
		for (String[] row : rows) {
			long time = sdf.parse(row[0]).getTime();
			int classIndex = result.classes.indexOf(MiovisionCSVClassificationEnum.fromString(row[1]));
			TurningMovementData.TimePeriod tp = turns ? result.tmd.timePeriodAt(time) : null;
			for (int col = 2; col < columns.length && col < row.length; col++) {
				if (row[col].isEmpty()) continue;
				int count = Integer.parseInt(row[col]);
				if (!turns) {
					RawTrafficData data = result.channelBlocks;
					// There is one tally per column and interval start, keyed as the column, "@"
					// and the time, so all class rows of an interval add into it; column 2 is
					// channel 1, matching channelBlocks.
					VehicleTallyRec t = tallies.get(col + "@" + time);
					if (t == null) {
						t = data.header.T.create(col - 1, data.header.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(time)), time);
						tallies.put(col + "@" + time, t);
						data.addTally(t);
					}
					t.countsVehType.add(classIndex, count);
					// The totals as the converter's class relationships count them for turns.
					MiovisionCSVClassificationEnum c = result.classes.get(classIndex);
					if (c == MiovisionCSVClassificationEnum.Ped) t.trafficmonitoring.totalPedestrians += count;
					else if (c == MiovisionCSVClassificationEnum.Bike) t.trafficmonitoring.totalBikes += count;
					else if (c != MiovisionCSVClassificationEnum.Other) t.trafficmonitoring.totalMotorized += count;
					continue;
				}
				String[] words = columns[col].split(" ", 2);
				// getOppositeDir turns the heading taken from the column name into the leg the
				// traffic enters by.
				int leg = ChannelDirEnum.fromCode(Compass.fromString(words[0]).code()).getOppositeDir().getCode();
				if (words[1].equalsIgnoreCase("Peds")) {
					result.tmd.setCrossingType(leg, TurningMovementData.TypeOfCrossingDataEnum.combined);
					// A leg's two arrays for a period are created together, n long, the first time
					// its Peds column has a count; only the true array is added to.
					if (result.tmd.getCrossingCounts(tp, leg, true) == null) {
						result.tmd.setCrossingCounts(tp, leg, true, new int[n]);
						result.tmd.setCrossingCounts(tp, leg, false, new int[n]);
					}
					result.tmd.getCrossingCounts(tp, leg, true)[classIndex] += count;
				} else {
					TurningMovementData.Movement m = TurningMovementData.Movement.fromString(words[1]);
					if (m == null) throw new IOException("Unknown movement in column " + columns[col]);
					// The movement word fixes the exit leg from the entry leg.
					result.tmd.addTMCount(tp, leg, m.destination(leg), classIndex, n, count);
				}
			}
		}
		return result;
	}

	/** Counts by direction: one channel per direction column, in column order, with counts by class and their totals. */
	private RawTrafficData channelBlocks(String[] columns, int interval, List<MiovisionCSVClassificationEnum> classes) {
		// Sets the tally period and n class slots, labelled with the class names in list order so
		// slot i matches classIndex i. The motorized field is always added; the pedestrian and
		// bike fields only when those classes occur.
		RawTrafficData data = new RawTrafficData();
		data.header.T.setPeriod(interval);
		data.header.T.TC.setAll("mioclasses", classes.size(), 0);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		if (classes.contains(MiovisionCSVClassificationEnum.Ped)) data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.peds);
		if (classes.contains(MiovisionCSVClassificationEnum.Bike)) data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.bike);
		String[] labels = new String[classes.size()];
		for (int i = 0; i < labels.length; i++) labels[i] = classes.get(i).name();
		StationLabelElementField.TC.setLabels(data.header.S.SL, labels);
		// Column 2 becomes channel 1, the same numbering the tallies use; each column name gives
		// its channel's direction.
		for (int col = 2; col < columns.length; col++)
			data.header.S.addChannel(col - 1).to1.setDir(ChannelDirEnum.fromCode(Compass.fromString(columns[col]).code()));
		return data;
	}
}
