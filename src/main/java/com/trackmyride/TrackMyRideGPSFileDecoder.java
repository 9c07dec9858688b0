/*
 * Finds the columns by name in the header, parses each non-blank line into a TrackMyRideGPSRecord
 * and files it under its vehicle, then sorts every vehicle's records by time. Columns are found
 * once from the header, so each data line must keep the header's field order.
 */
package com.trackmyride;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reads a TrackMyRide GPS CSV export. The header line starts "name,created_at_full,updated_at_full,"
 * and also names the columns latitude, longitude and speed, in any order. Each line below is one
 * position: the vehicle's name, the time as yyyy-MM-dd HH:mm:ss, decimal degrees and kph.
 */
public class TrackMyRideGPSFileDecoder {

	public TrackMyRideGPSFile load(File input) throws Exception {
		TrackMyRideGPSFile result = new TrackMyRideGPSFile();
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			List<String> header = Arrays.asList(RawFmtUtils.split(reader.readLine(), ','));
			int name = header.indexOf("name"), time = header.indexOf("created_at_full");
			// column stops the load on a missing latitude, longitude or speed column before any
			// data line is read.
			int lat = column(header, "latitude"), lng = column(header, "longitude"), speed = column(header, "speed");
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Blank lines, a trailing one included, are skipped.
				if (line.trim().isEmpty()) continue;
				String[] f = RawFmtUtils.split(line, ',');
				TrackMyRideGPSRecord rec = new TrackMyRideGPSRecord();
				rec.name = f[name];
				// The parsed time becomes the millisecond value the record keeps.
				rec.created_at_full = sdf.parse(f[time]).getTime();
				rec.latLng = new double[] { Double.parseDouble(f[lat]), Double.parseDouble(f[lng]) };
				rec.speed = Double.parseDouble(f[speed]);
				result.add(rec);
			}
		}
		for (List<TrackMyRideGPSRecord> list : result.byVehicle.values())
			list.sort(Comparator.comparingLong(r -> r.created_at_full));
		return result;
	}

	private static int column(List<String> header, String name) throws Exception {
		int c = header.indexOf(name);
		if (c < 0) throw new Exception("No " + name + " column in the header");
		return c;
	}
}
