/*
 * Reads a lane-level interval export from the first sheet of a workbook and writes each station's
 * rows to a text data file of its own. splitFiles groups row numbers by station ID, then write
 * builds a RawTrafficData for each station. A first pass over the station's rows defines a channel
 * per direction and lane and gathers the interval starts, and the tally period is taken from the
 * gap between the two earliest starts. A second pass turns every row into a tally. canInterpret
 * checks only the header row.
 */
package gov.ladotd.traffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Splits a vehicle detection station (VDS) export workbook into one GEOCOUNTS file per station. Its
 * first sheet has the header row "VDS ID", "Lane", "Direction", "Time", "Volume", "Speed (mph)",
 * "Occupancy (%)", then one row per lane and interval: the station, the lane number within its
 * direction, the direction ("NB", "S", ...), the interval's start (a date cell), the vehicles, their
 * average speed and the lane's occupancy (either may be blank), up to a row without a station.
 */
public class LaDOTDVDSSplitter {

	/**
	 * Expected header cells, columns 0 to 6 of row 1; the reading code relies on this column
	 * order.
	 */
	static final String[] COLUMNS = { "VDS ID", "Lane", "Direction", "Time", "Volume", "Speed (mph)", "Occupancy (%)" };

	public boolean canInterpret(byte[] data) {
		try {
			WorkSheet ws = Spreadsheet.create(data).getSheet(0);
			for (int c = 0; c < COLUMNS.length; c++)
				if (!COLUMNS[c].equalsIgnoreCase(ws.asString(c, 1))) return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes a file per station into dir, each lane and direction a channel in the order they first
	 * appear; shouldContinue (when not null) is asked with each station ID before it is written, and
	 * false stops the split.
	 * @return the files written.
	 */
	public List<File> splitFiles(File input, File dir, Predicate<Object> shouldContinue) throws Exception {
		Spreadsheet ss = Spreadsheet.create(input, true);
		try {
			WorkSheet ws = ss.getSheet(0);
			// the rows of each station, in the order the stations first appear
			Map<String, List<Integer>> stations = new LinkedHashMap<String, List<Integer>>();
			// Data starts at row 2 and ends at the first row whose station cell is empty; the rows
			// of one station need not be adjacent.
			for (int row = 2; ws.asString(0, row) != null; row++) stations.computeIfAbsent(ws.asString(0, row), k -> new ArrayList<Integer>()).add(row);
			List<File> result = new ArrayList<File>();
			for (Map.Entry<String, List<Integer>> station : stations.entrySet()) {
				// A refusal ends the split, and the files already written stay in the result.
				if (shouldContinue != null && !shouldContinue.test(station.getKey())) break;
				result.add(write(input, ws, station.getKey(), station.getValue(), dir));
			}
			return result;
		} finally {
			// Closed even when a station fails to write.
			ss.close();
		}
	}

	private static File write(File input, WorkSheet ws, String stationID, List<Integer> rows, File dir) throws Exception {
		RawTrafficData data = new RawTrafficData();
		data.header.F.FV.addSource(input.getName());
		data.header.S.SI.set(stationID);
		List<String> lanes = new ArrayList<String>();
		TreeSet<Long> times = new TreeSet<Long>();
		for (int row : rows) {
			Compass way = Compass.fromString(ws.asString(2, row));
			// The exception stops the whole split; files written for earlier stations remain in
			// dir.
			if (way == Compass.UNKNOWN || ws.asTime(3, row) == 0) throw new Exception("Row " + row + " has no direction or no time");
			String lane = way + " " + ws.asInteger(1, row);
			if (!lanes.contains(lane)) {
				lanes.add(lane);
				// Channel numbers start at 1 in order of first appearance, so the lookup below can
				// use the list index plus 1.
				ChannelData ch = data.header.S.addChannel(lanes.size());
				ch.to1.setDir(ChannelDirEnum.fromCode(way.code()));
				ch.to1.lane = ChannelLaneData.fromCode(ws.asInteger(1, row));
			}
			times.add(ws.asTime(3, row));
		}
		// The period in minutes comes from the two earliest distinct starts: starts at 08:00 and
		// 08:15 give 15, and fewer than two starts give 60.
		data.header.T.setPeriod(times.size() < 2 ? 60 : (int) ((times.higher(times.first()) - times.first()) / 60000));
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		for (int row : rows) {
			long time = ws.asTime(3, row);
			// Rebuilds the same direction and lane key as the first pass to find the channel.
			int channel = lanes.indexOf(Compass.fromString(ws.asString(2, row)) + " " + ws.asInteger(1, row)) + 1;
			VehicleTallyRec t = data.header.T.create(channel, data.header.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(time)), time);
			t.trafficmonitoring.totalMotorized = ws.asInteger(4, row);
			// A blank speed or occupancy cell is written as NaN (not measured) once another row has one.
			t.trafficmonitoring.avgSpeedKph = t.trafficmonitoring.occupancyPct = Double.NaN;
			if (ws.asString(5, row) != null) {
				data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
				// The sheet gives mph; tallies store kph.
				t.trafficmonitoring.avgSpeedKph = ws.asDouble(5, row) * RawFmtUtils.KPH_PER_MPH;
			}
			if (ws.asString(6, row) != null) {
				data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);
				t.trafficmonitoring.occupancyPct = ws.asDouble(6, row);
			}
			data.addTally(t);
		}
		// Sorting first puts the tallies in time order before the station's start and stop are set
		// from them.
		data.sortTallies();
		data.setStationStartStopFromTallies(true);
		RawTrafficDataFilename name = RawTrafficDataFilename.create(stationID, RawFmtUtils.newGregorianCalendar(data.header.S.SR.getStartTime()), 0);
		File file = new File(dir, name.toString());
		// An existing file is never overwritten: fileID is raised until the name is free.
		while (file.exists()) {
			name.fileID++;
			file = new File(dir, name.toString());
		}
		RawTrafficDataFileTXTEncoder.writeData(file, data);
		return file;
	}
}
