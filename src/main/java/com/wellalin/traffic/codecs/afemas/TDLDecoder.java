/*
 * Reads a TDL file in one pass into a TDLDecoderFile. Setup lines fill its version, station ID,
 * description label and channels. Each event after #DATASTARTS becomes a VehicleRec whose class
 * holds the bank pressed. The #DATE value is put in front of every event time, so it must come
 * before #DATASTARTS.
 */
package com.wellalin.traffic.codecs.afemas;

import com.vaultagemedia.apputils.CopyUtils;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Reads a turning movement count TDL file. Setup lines "#NAME=value" come first: VERSION (the
 * counting program), SITE (the station ID), DESCRIPTION, DATE (yyyy-MM-dd) and one CHANNEL line per
 * key of the counting board, either "#CHANNEL=1,S,E" (channel 1 counts traffic entering by the
 * south leg and leaving by the east) or "#CHANNEL=9,N" (channel 9 counts pedestrians crossing the
 * north leg). After "#DATASTARTS", each line is an event "07:15:02,1,0": the time, the channel and
 * the class bank pressed (0 to 3 for vehicles, 4 for pedestrians).
 */
public class TDLDecoder {

	public TDLDecoderFile load(File input) throws Exception {
		TDLDecoderFile result = new TDLDecoderFile();
		String date = null;
		boolean data = false;
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The whole file is read into memory before parsing.
		for (String line : CopyUtils.loadStrings(input, Integer.MAX_VALUE)) {
			// After this, every line goes to the event branch, even one that starts with '#'.
			if (line.startsWith("#DATASTARTS")) {
				if (date == null) throw new IOException("No #DATE line before #DATASTARTS in " + input.getName());
				data = true;
			} else if (data) {
				String[] f = RawFmtUtils.split(line, ',');
				// Lines with fewer than three fields, blank ones included, are skipped.
				if (f.length < 3) continue;
				// For example, "07:15:02,1,0" becomes channel 1 at the #DATE day plus 07:15:02,
				// with class 0.
				VehicleRec event = new VehicleRec(Integer.parseInt(f[1]), sdf.parse(date + " " + f[0]).getTime());
				event.otherClassifications.vclassType[0] = Integer.parseInt(f[2]);
				result.events.add(event);
			} else if (line.startsWith("#") && line.contains("=")) {
				// The value is everything after the first '=', trimmed.
				String value = line.substring(line.indexOf('=') + 1).trim();
				switch (line.substring(1, line.indexOf('=')).trim()) {
				case "VERSION": result.FV.producerVersion = value; break;
				case "SITE": result.S.SI.set(value); break;
				case "DESCRIPTION": result.S.SL.addStationLabel(StationLabelElementField.description, value); break;
				case "DATE": date = value; break;
				case "CHANNEL": addChannel(result, RawFmtUtils.split(value, ',')); break;
				}
			}
		}
		return result;
	}

	private void addChannel(TDLDecoderFile file, String[] f) {
		ChannelData ch = file.S.addChannel(Integer.parseInt(f[0]));
		int leg = Compass.fromString(f[1]).code();
		// Two fields mean a pedestrian channel, so only setTo is called, with the leg, lane 0 and
		// true.
		if (f.length == 2) {
			ch.setTo(leg, 0, true);
		} else {
			// A movement such as "1,S,E": the entering leg becomes from, on lane 1, and the
			// leaving leg is set through setTo with lane 1 and false.
			ch.from.setDir(ChannelDirEnum.fromCode(leg));
			ch.from.lane = ChannelLaneData.fromCode(1);
			ch.setTo(Compass.fromString(f[2]).code(), 1, false);
		}
	}
}
