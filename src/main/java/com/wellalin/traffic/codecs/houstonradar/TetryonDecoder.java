/*
 * Turns a Tetryon CSV into a TetryonCSVFile. Each full line after the column header becomes a
 * record, and its lane object comes from the file's getLane. The first record sets the station ID
 * and start hour. The reader opened by load stays open until close, which the caller must call.
 */
package com.wellalin.traffic.codecs.houstonradar;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Reads a Tetryon raw data CSV file. A title line comes first, then the header line
 * "Date,Time,LocationNo,IntervalNo,VehicleNo,Lane,Direction,Speed,Length", then one line per
 * vehicle, for example "2019-05-01,08:00:01,1234,1,17,2,N,56,450": date and time on the
 * device's clock, location, counting interval, vehicle number, lane, direction, speed in km/h and
 * length in centimetres.
 */
public class TetryonDecoder implements Closeable {
	private static final int DATE = 0, TIME = 1, LOCATION = 2, VEHICLE = 4, LANE = 5, DIRECTION = 6, SPEED = 7, LENGTH = 8;

	private BufferedReader reader;

	public TetryonCSVFile load(File file) throws Exception {
		reader = new BufferedReader(new FileReader(file));
		TetryonCSVFile result = new TetryonCSVFile(file);
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String line;
		boolean inBody = false;
		while ((line = reader.readLine()) != null) {
			String[] fields = RawFmtUtils.split(line, ',');
			if (!inBody) {
				// Every line up to and including the one whose first field is Date is skipped, so
				// the title never reaches the record code.
				inBody = fields[0].equals("Date");
				continue;
			}
			// Lines with fewer than nine fields are dropped without error, but a bad number or
			// date in a full line throws out of load.
			if (fields.length <= LENGTH) continue;
			TetryonCSVFile.TetryonCSVRecord rec = new TetryonCSVFile.TetryonCSVRecord();
			rec.time = sdf.parse(fields[DATE] + " " + fields[TIME]).getTime();
			rec.ID = Integer.parseInt(fields[VEHICLE]);
			rec.LaneDirection = result.getLane(Integer.parseInt(fields[LANE]), fields[DIRECTION]);
			rec.SpeedKph = Integer.parseInt(fields[SPEED]);
			rec.LengthCm = Integer.parseInt(fields[LENGTH]);
			if (result.body.isEmpty()) {
				result.header.stationID = fields[LOCATION];
				result.header.startHour = RawFmtUtils.trimHour(rec.time).getTimeInMillis();
			}
			result.body.add(rec);
		}
		// Any result returned therefore has a record, which getEndHour relies on.
		if (result.body.isEmpty()) throw new IOException("No vehicle records in " + file.getName());
		return result;
	}

	@Override
	public void close() throws IOException {
		if (reader != null) reader.close();
	}
}
