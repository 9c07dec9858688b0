/*
 * Reads an HDM sequential CSV. The first line fixes which column holds each of the four values.
 * Every later non-blank line becomes one HDMSequentialDataRec, in file order.
 */
package com.wellalin.traffic.codecs.mhcorbin;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an M.H. Corbin HDM sequential file: a CSV whose header line names the columns DateTime,
 * Speed, Length and AdviceCode (a unit may follow a name, as in "Speed (mph)"), then one line per
 * vehicle with its time as MM/dd/yyyy HH:mm:ss, its speed in mph, its length in feet and its advice
 * code.
 */
public class HDMSequentialDataDecoder {

	public List<HDMSequentialDataRec> load(File input) throws Exception {
		List<HDMSequentialDataRec> result = new ArrayList<HDMSequentialDataRec>();
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("MM/dd/yyyy HH:mm:ss");
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			String[] header = RawFmtUtils.split(reader.readLine(), ',');
			// Columns are found by name, so their order may vary; each lookup throws if its column
			// is absent.
			int time = column(header, "DateTime"), speed = column(header, "Speed"), length = column(header, "Length"), advice = column(header, "AdviceCode");
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().isEmpty()) continue;
				String[] f = RawFmtUtils.split(line, ',');
				// A line with fewer fields than the highest column index used throws, as do values
				// that cannot be parsed.
				HDMSequentialDataRec rec = new HDMSequentialDataRec(sdf.parse(f[time]).getTime());
				rec.speedMph = Double.parseDouble(f[speed]);
				rec.lengthFeet = Double.parseDouble(f[length]);
				rec.adviceCode = Integer.parseInt(f[advice]);
				result.add(rec);
			}
		}
		return result;
	}

	/** The first column whose name starts with name. */
	private static int column(String[] header, String name) throws Exception {
		// Names are matched by prefix, so "Speed (mph)" answers to "Speed"; when two columns share
		// a prefix, the leftmost wins.
		for (int c = 0; c < header.length; c++)
			if (header[c].startsWith(name)) return c;
		throw new Exception("No " + name + " column in the header");
	}
}
