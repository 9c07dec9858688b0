/*
 * Parses an Armadillo log into ArmadilloFile records, then gives each direction that occurs a
 * channel. Channels are numbered in Compass order, counting only directions that have at least one
 * vehicle, so the numbering depends on the whole file. The channelDirections list and each
 * record's channelID must stay consistent, since ArmadilloFile maps a channel back to its
 * direction by position.
 */
package com.wellalin.traffic.codecs.houstonradar;

import com.vaultagemedia.apputils.CopyUtils;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Reads an Armadillo tracker text log: the header line "Date&amp;Time,Speed,Class,Direction", then
 * one line per vehicle, for example "2019-05-01 08:00:01,45,1,N": time on the device's clock,
 * speed in km/h, size class code and compass direction of travel.
 */
public class ArmadilloDecoder {

	public ArmadilloFile load(String path) throws Exception {
		File file = new File(path);
		ArmadilloFile result = new ArmadilloFile(file);
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<String> lines = CopyUtils.loadStrings(file, Integer.MAX_VALUE);
		// The first line is the header; Math.min keeps an empty file from making subList fail.
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
			String[] fields = RawFmtUtils.split(line, ',');
			// Lines with fewer than four fields, such as blank ones, are skipped.
			if (fields.length < 4) continue;
			ArmadilloFile.ArmadilloRecord rec = new ArmadilloFile.ArmadilloRecord();
			rec.dateTime = TimeUtils.newCalendar(sdf.parse(fields[0]));
			rec.speedKPH = Double.parseDouble(fields[1]);
			rec.vehClass = ArmadilloVehicleClassifier.classify(fields[2]);
			rec.direction = Compass.fromString(fields[3]);
			result.vehs.add(rec);
		}
		int[] dirs = countInDirection(result.vehs);
		for (Compass c : Compass.values()) {
			if (dirs[c.code()] > 0) {
				result.channelDirections.add(c);
				// The slot now holds the channel number instead of the count, so with only two
				// directions present the earlier in Compass order gets 1 and the later gets 2.
				dirs[c.code()] = result.channelDirections.size();
			}
		}
		// Each record looks up its channel by its direction's code; a direction without vehicles
		// is never looked up.
		for (ArmadilloFile.ArmadilloRecord rec : result.vehs) rec.channelID = dirs[rec.toCompass().code()];
		return result;
	}

	/** How many of the vehicles went in each direction, indexed by compass code. */
	public static int[] countInDirection(List<? extends ArmadilloFile.ArmadilloRecord> vehicles) {
		int[] result = new int[Compass.values().length];
		for (ArmadilloFile.ArmadilloRecord rec : vehicles) result[rec.toCompass().code()]++;
		return result;
	}
}
