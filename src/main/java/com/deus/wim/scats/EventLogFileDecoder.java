/*
 * Reads every line of a log and keeps only volume events. Each event's HH:mm:ss becomes a time in
 * milliseconds after the day from the file name, and each detector=volume pair goes to the
 * receiver.
 */
package com.deus.wim.scats;

import java.io.File;
import java.nio.file.Files;

/**
 * Decodes a SCATS event log. Each line is
 * <pre>HH:mm:ss,site,event,fields...</pre>
 * A volume event (VO) carries detector=volume fields, counted since the site's previous VO event.
 * Alarms and other events are skipped. The day comes from the file name.
 */
public class EventLogFileDecoder {

	public void decode(File input, EVLToMonitoringRecordReceiverImpl receiver) throws Exception {
		long day = new SCATS_Filename.EVLFilename(input.getName()).getTime();
		for (String line : Files.readAllLines(input.toPath())) {
			String[] f = line.split(",");
			// Lines with fewer than three fields are skipped as well as non-VO events.
			if (f.length < 3 || !f[2].trim().equals("VO")) continue;
			String[] hms = f[0].trim().split(":");
			// 01:02:03 gives (62 × 60 + 3) × 1000 = 3,723,000 ms after midnight.
			long time = day + ((Integer.parseInt(hms[0]) * 60L + Integer.parseInt(hms[1])) * 60L + Integer.parseInt(hms[2])) * 1000L;
			int site = Integer.parseInt(f[1].trim());
			for (int i = 3; i < f.length; i++) {
				String[] dv = f[i].split("=");
				receiver.receiveVolume(site, Integer.parseInt(dv[0].trim()), time, Integer.parseInt(dv[1].trim()));
			}
		}
	}
}
