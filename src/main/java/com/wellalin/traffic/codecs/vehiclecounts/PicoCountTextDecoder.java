/*
 * Loads a count export line by line. Lines before the column line go to the header, and the column
 * line decides whether the file is of this decoder's kind. Each later line is parsed for its time
 * and handed to readRecord. Subclasses override kindColumn and readRecord to read tallies or hose
 * hits through the same load. If setConfig is used, it must come before load, since load builds
 * its date format from datePattern.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import com.vaultagemedia.apputils.CopyUtils;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the vehicles of a TrafficViewer Pro CSV export. The file opens with "Name: value" header
 * lines (each may be quoted), then a column line starting "Date,Time", then one line per record.
 * A vehicle file has the columns Date, Time, Direction, Speed (mph), Axles, and may have Class and
 * Spacing columns (axle spacings in feet, front first, blank past the last axle). Dates are
 * month/day/year unless the configuration says otherwise, as in "dateformat=dd/MM/yyyy"; times
 * are hours:minutes:seconds, with an optional fraction of a second.
 *
 * A file whose columns are of another kind loads as a file with no records.
 */
public class PicoCountTextDecoder {

	private String datePattern = "MM/dd/yyyy";

	public void setConfig(String config) {
		GeoCountsRawFileConverterOptions options = new GeoCountsRawFileConverterOptions();
		options.setDecoderConfig(config);
		if (options.getNative("dateformat") != null) datePattern = options.getNative("dateformat");
	}

	public PicoCountFile load(File file) throws Exception {
		PicoCountFile result = new PicoCountFile();
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(datePattern + " HH:mm:ss");
		List<String> columns = null;
		for (String line : CopyUtils.loadStrings(file, Integer.MAX_VALUE)) {
			// Every double quote is removed before splitting, which lets quoted header lines and
			// fields be read like plain ones.
			line = line.replace("\"", "");
			String[] fields = RawFmtUtils.split(line, ',');
			if (columns == null) {
				// The column line is recognised only by a first field of exactly "Date", matching
				// case.
				if (!fields[0].equals("Date")) {
					result.header.read(line);
					continue;
				}
				columns = Arrays.asList(fields);
				// Returning here leaves the header filled and every list empty.
				if (!columns.contains(kindColumn())) return result;
			} else if (fields.length > 1) {
				String[] secs = fields[1].split("\\.");
				long time = sdf.parse(fields[0] + " " + secs[0]).getTime();
				// The fraction is rebuilt as a decimal: 07:15:30.25 gives 0.25 * 1000 = 250 ms,
				// added to the time parsed to the whole second.
				if (secs.length > 1) time += Math.round(Double.parseDouble("0." + secs[1]) * 1000);
				readRecord(result, columns, fields, time);
			}
		}
		return result;
	}

	/** The column that only this decoder's kind of file has. */
	String kindColumn() {
		return "Speed";
	}

	void readRecord(PicoCountFile file, List<String> columns, String[] fields, long time) {
		PicoCountFile.PicoCountVehicle v = new PicoCountFile.PicoCountVehicle();
		v.dateTime = TimeUtils.newCalendar(time);
		v.direction = Compass.fromString(fields[columns.indexOf("Direction")]);
		// The file gives speed in mph, and it is stored in km/h.
		v.speedKPH = Double.parseDouble(fields[columns.indexOf("Speed")]) * RawFmtUtils.KPH_PER_MPH;
		v.axles = Integer.parseInt(fields[columns.indexOf("Axles")]);
		// Without a Class column the class stays 0.
		if (columns.contains("Class")) v.classID = Integer.parseInt(fields[columns.indexOf("Class")]);
		// Every column whose name starts with "Spacing" is read in column order. Blank cells past
		// the last axle are skipped, and each value is converted from feet to metres.
		for (int i = 0; i < fields.length; i++)
			if (columns.get(i).startsWith("Spacing") && !fields[i].isEmpty()) v.spacingsMeters.add(Double.parseDouble(fields[i]) * RawFmtUtils.METRES_PER_FOOT);
		file.vehicles.add(v);
	}
}
