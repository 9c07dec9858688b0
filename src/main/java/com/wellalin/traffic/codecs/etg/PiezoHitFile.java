/*
 * Converts a piezo hit CSV into GEOCOUNTS RawTrafficData, with one timed observation per hit on
 * its sensor's channel. It scans the file for the Site line and the column line. Once the column
 * line has been read, every non-empty line is taken as a hit. After reading, it sets the station
 * ID, the source, the counter type and a start and stop time taken from the sorted hits. The
 * output file name comes from the site and the first hit's hour.
 */
package com.wellalin.traffic.codecs.etg;

import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;

/**
 * An ExcelTech piezo detector hit file: a banner line "********** EXCEL - Piezo Detector ...", a
 * "Site: ID" line, a column line starting with "Hit", then one hit per line:
 *
 * <pre>
 * hit number,yyyy-MM-dd HH:mm:ss.SSS,sensor
 * </pre>
 *
 * Each hit becomes an observation on the channel of its sensor.
 */
public class PiezoHitFile {

	/**
	 * Reads the hits into GEOCOUNTS data named from the site and the first hit's hour; counterType
	 * is recorded as the equipment's type. A file with no "Site:" line or no hits is refused.
	 */
	public static RawTrafficDataPlusFilename convertHitsCSV(File input, String counterType) throws Exception {
		RawTrafficData rtd = new RawTrafficData();
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String site = null;
		boolean inHits = false;
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				// The site may appear on any line, and a later Site line replaces an earlier one.
				if (line.startsWith("Site:")) site = line.substring(5).trim();
				else if (line.startsWith("Hit")) inHits = true;
				else if (inHits && !line.isEmpty()) {
					String[] f = RawFmtUtils.split(line, ',');
					// The sensor number in the third field becomes both the channel and the
					// observation's lane.
					int sensor = Integer.parseInt(f[2]);
					rtd.header.S.addChannel(sensor);
					rtd.addObservation(rtd.header.VV.create(sensor, sdf.parse(f[1]).getTime()));
				}
			}
		}
		// Both checks run after the whole file is read, so a missing site or an empty hit list is
		// reported only at the end.
		if (site == null) throw new Exception("Piezo hit file has no Site: line");
		if (rtd.numberOfObservations() == 0) throw new Exception("Piezo hit file has no hits");
		rtd.header.S.SI.set(site);
		rtd.header.F.FV.addSourceFile(input);
		rtd.header.S.SE.addStationRec(EquipmentStationElementField.countertype, counterType);
		// Observations are sorted first, so the station's start is the earliest hit.
		rtd.sortObservations();
		rtd.setStationStartStopFromObservations();
		RawTrafficDataPlusFilename result = new RawTrafficDataPlusFilename(rtd);
		result.fileName.setStationID(site);
		// The name uses the start of the hour, so a first hit at 08:17:03 names the file 08:00.
		result.fileName.setStartDate(RawFmtUtils.trimHour(rtd.header.S.SR.getStartTime()));
		return result;
	}
}
