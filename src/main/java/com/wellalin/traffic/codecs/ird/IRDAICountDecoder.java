/*
 * Reads an AI Count per-vehicle CSV into IRDAICountPVRFile and converts it to GEOCOUNTS data. load
 * switches from header lines to vehicle lines once it meets the Time line. toGCF builds channels
 * from the lane lines and one vehicle observation per record. toGCFileName names the output from
 * the site and start time.
 */
package com.wellalin.traffic.codecs.ird;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads an AI Count per-vehicle CSV file. The header lines are name,value pairs: "Data File" (the
 * first line), "Site ID", "Site Name", "Start Time" and "End Time" (yyyy-MM-dd HH:mm:ss), and
 * one "Lane,number,direction,description" line per lane. The line starting "Time" names the
 * columns; each line after it is a vehicle: time (yyyy-MM-dd HH:mm:ss.SSS), lane, class, speed in
 * kph, length in metres.
 */
public class IRDAICountDecoder {

	public IRDAICountPVRFile load(File file) throws IOException {
		IRDAICountPVRFile result = new IRDAICountPVRFile();
		IRDAICountPVRFile.Header h = result.header;
		// ISO-8859-1 maps every byte to one character, so no byte sequence makes reading fail.
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		boolean inRecords = false;
		for (int n = 0; n < lines.size(); n++) {
			String[] f = RawFmtUtils.split(lines.get(n), ',');
			try {
				// A line that splits into one empty field is taken as blank and skipped, in both
				// the header and the vehicle part.
				if (f.length == 1 && f[0].isEmpty()) continue;
				if (inRecords) {
					if (f.length != 5) throw new IOException("a vehicle needs 5 columns, found " + f.length);
					result.records.add(new IRDAICountPVRFile.Record(RawFmtUtils.parseUniversalDateTime23(f[0]), Integer.parseInt(f[1]),
							Integer.parseInt(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])));
					continue;
				}
				// Header names not listed here, such as Data File, fall through and are ignored.
				switch (f[0]) {
					case "Site ID": h.siteId = f[1]; break;
					case "Site Name": h.siteName = f[1]; break;
					// Appending ".000" extends the 19-character time to the 23 characters that the
					// vehicle-time parser reads.
					case "Start Time": h.startTime = RawFmtUtils.parseUniversalDateTime23(f[1] + ".000"); break;
					case "End Time": h.endTime = RawFmtUtils.parseUniversalDateTime23(f[1] + ".000"); break;
					case "Lane": h.lanes.add(new IRDAICountPVRFile.Lane(Integer.parseInt(f[1]), f[2], f[3])); break;
					case "Time": inRecords = true; break;
					default: break;
				}
			} catch (Exception e) {
				// Every failure on a line, including a missing field, is rethrown with the file
				// name and 1-based line number, and the original exception is kept as the cause.
				throw new IOException(file.getName() + " line " + (n + 1) + ": " + e.getMessage(), e);
			}
		}
		// This fails even when vehicles were read; End Time and Site Name may be absent, leaving 0
		// and null.
		if (h.siteId == null || h.startTime == 0) throw new IOException(file.getName() + " has no Site ID or Start Time");
		return result;
	}

	/** The file as GEOCOUNTS data: one channel per lane and one vehicle record per record, no tallies. */
	public RawTrafficData toGCF(IRDAICountPVRFile file) {
		RawTrafficData result = new RawTrafficData();
		IRDAICountPVRFile.Header h = file.header;
		result.header.S.SI.set(h.siteId);
		result.header.S.SR.set(h.startTime, h.endTime);
		if (h.siteName != null) result.header.S.SL.addStationLabel(StationLabelElementField.description, h.siteName);
		for (IRDAICountPVRFile.Lane lane : h.lanes) {
			ChannelData ch = result.header.S.addChannel(lane.number);
			// valueOf is given the lower-cased direction, e.g. "NE" becomes ne.
			ch.to1.setDir(ChannelDirEnum.valueOf(lane.direction.toLowerCase()));
			// The lane number serves as both the channel number and the lane code.
			ch.to1.lane = ChannelLaneData.fromCode(lane.number);
			result.header.S.SL.addChannelLabel(lane.number, StationLabelElementField.description, lane.description);
		}
		result.header.T.TD = TallyDurationEnum.off;
		result.header.VV.addField(VehicleFieldsEnum.speed);
		result.header.VV.addField(VehicleFieldsEnum.length);
		result.header.VV.addField(VehicleFieldsEnum.vclass);
		for (IRDAICountPVRFile.Record r : file.records) {
			// Each record's lane is also passed to addChannel, not only the lanes listed on Lane
			// lines.
			result.header.S.addChannel(r.lane);
			VehicleRec v = result.header.VV.create(r.lane, r.time);
			v.speedKph = r.speedKph;
			v.lengthMeters = r.lengthMeters;
			// The record's class goes in the first classification slot.
			v.otherClassifications.vclassType[0] = r.vehicleClass;
			result.addObservation(v);
		}
		return result;
	}

	/** SITE_yyyyMMdd_HHmm.prn from the site ID and start time. */
	public RawTrafficDataFilename toGCFileName(IRDAICountPVRFile.Header header) {
		return RawTrafficDataFilename.create(header.siteId, RawFmtUtils.newGregorianCalendar(header.startTime), 0);
	}
}
