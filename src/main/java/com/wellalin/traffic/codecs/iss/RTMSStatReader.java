/*
 * Parses an RTMS statistics file line by line into an RTMSFile. A message line sets the time and
 * period that every following zone line takes, until the next message line comes. Zone and pv
 * lines widen the file's zone range through useZone. Fields are found by their keyword with after,
 * so their order on a line does not matter.
 */
package com.wellalin.traffic.codecs.iss;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Reads an RTMS statistics file. A message starts with a line such as
 * "MESSAGE NO. 0012 SENSOR 0034 DATE 05/01/19 TIME 08:00:00 PERIOD 15" (the period's start and
 * length in minutes), followed by one line per zone, "ZONE 1 VOL 12 OCC 4.5 SPD 88" (occupancy in
 * percent, average speed in kph). A per-vehicle line is "pv  05/01/19 08:00:03 ZONE CLASS SPEED
 * LENGTH" (kph, metres). Other lines are skipped.
 */
public class RTMSStatReader {

	public RTMSFile load(File input) throws Exception {
		RTMSFile result = new RTMSFile();
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("MM/dd/yy HH:mm:ss");
		// Zone lines that come before any message line get time 0 and period 0.
		long messageTime = 0;
		int periodMins = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// The line is trimmed and split on runs of whitespace, so in the example message
				// line after(f, "SENSOR") gives "0034".
				List<String> f = Arrays.asList(line.trim().split("\\s+"));
				if (line.startsWith("MESSAGE NO. ")) {
					if (result.header.stationID == null) result.header.stationID = after(f, "SENSOR");
					messageTime = sdf.parse(after(f, "DATE") + " " + after(f, "TIME")).getTime();
					periodMins = Integer.parseInt(after(f, "PERIOD"));
				} else if (line.startsWith("ZONE ")) {
					RTMSFile.ZoneStat s = new RTMSFile.ZoneStat();
					s.time = messageTime;
					s.periodMins = periodMins;
					s.zone = Integer.parseInt(after(f, "ZONE"));
					s.volume = Integer.parseInt(after(f, "VOL"));
					s.occupancyPct = Double.parseDouble(after(f, "OCC"));
					s.speedKph = Double.parseDouble(after(f, "SPD"));
					result.useZone(s.zone);
					result.stats.add(s);
				} else if (line.startsWith("pv  ")) {
					// Fields are read by position: 0 is "pv", 1 and 2 the date and time, then
					// zone, class, speed and length; the prefix test on the untrimmed line needs
					// both spaces after pv.
					Vehicle v = new Vehicle(sdf.parse(f.get(1) + " " + f.get(2)).getTime(), Integer.parseInt(f.get(3)));
					v.setVehicleClass(Integer.parseInt(f.get(4)));
					v.setSpeed(Double.parseDouble(f.get(5)));
					v.setLength(Double.parseDouble(f.get(6)));
					result.useZone(v.getChannel());
					result.pvs.add(v);
				}
			}
		}
		return result;
	}

	/** The word after key on the line. */
	private static String after(List<String> words, String key) throws Exception {
		// indexOf finds the first matching word; a key that is missing, or is the last word on the
		// line, throws with the line rejoined in the message.
		int i = words.indexOf(key);
		if (i < 0 || i + 1 >= words.size()) throw new Exception("No " + key + " value in " + String.join(" ", words));
		return words.get(i + 1);
	}
}
