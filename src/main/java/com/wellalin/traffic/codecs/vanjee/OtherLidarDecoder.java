/*
 * Turns a lidar's five-column CSV into a traffic data file. rows checks the header and splits the
 * data rows, and convert maps each row's fields by position onto a Vehicle. convert then declares
 * speed, length and class and passes the list to MLFFVehicleInfoDecoder.write.
 * WIMVehicleInfoDecoder also uses rows, with its own header.
 */
package com.wellalin.traffic.codecs.vanjee;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.VehicleFieldsEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the simple vehicle CSV of a Vanjee lidar: the header line below, then one vehicle a row
 * (time yyyy-MM-dd HH:mm:ss.SSS, lane, km/h, metres, the lidar's vehicle class).
 */
public class OtherLidarDecoder {
	private static final String HEADER = "PassTime,LaneNo,Speed(km/h),Length(m),VehicleType";

	public static boolean matches(String firstLine) {
		// The header is compared trimmed and ignoring case, the same test rows applies, so a file
		// that matches here also passes that check.
		return firstLine.trim().equalsIgnoreCase(HEADER);
	}

	/** Writes the vehicles as a GEOCOUNTS file of the station into dir and returns it. */
	public File convert(File input, String stationID, String description, File dir) throws Exception {
		VehicleList vehicles = new VehicleList();
		for (String[] f : rows(input, HEADER)) {
			// Columns are taken by position, not by header name, and the lane becomes the channel.
			Vehicle v = new Vehicle(RawFmtUtils.parseUniversalDateTime23(f[0]), Integer.parseInt(f[1]));
			v.setSpeed(Double.parseDouble(f[2]));
			v.setLength(Double.parseDouble(f[3]));
			v.setVehicleClass(Integer.parseInt(f[4]));
			vehicles.add(v);
		}
		WellalinPRNData data = new WellalinPRNData();
		data.header.VV.addField(VehicleFieldsEnum.speed);
		data.header.VV.addField(VehicleFieldsEnum.length);
		data.header.VV.addField(VehicleFieldsEnum.vclass);
		return MLFFVehicleInfoDecoder.write(data, vehicles, input, stationID, description, dir);
	}

	/** The fields of each row below the header line, which must be header; blank rows are skipped. */
	static List<String[]> rows(File input, String header) throws Exception {
		List<String> lines = Files.readAllLines(input.toPath());
		// An empty file or a wrong first line ends the conversion before any row is read.
		if (lines.isEmpty() || !lines.get(0).trim().equalsIgnoreCase(header)) throw new Exception("Not a Vanjee vehicle file: " + input.getName());
		List<String[]> result = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			// Only wholly blank lines are skipped; any other line is kept, and a malformed one
			// throws later when its fields are parsed.
			if (!line.isBlank()) result.add(RawFmtUtils.split(line, ','));
		}
		return result;
	}
}
