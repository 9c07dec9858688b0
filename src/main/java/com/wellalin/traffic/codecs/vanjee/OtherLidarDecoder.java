package com.wellalin.traffic.codecs.vanjee;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.VehicleFieldsEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Decodes the simple vehicle CSV of a Vanjee lidar: the header line below, then one vehicle a row
 * (time yyyy-MM-dd HH:mm:ss.SSS, lane, km/h, metres, the lidar's vehicle class).
 */
public class OtherLidarDecoder {
	private static final String HEADER = "PassTime,LaneNo,Speed(km/h),Length(m),VehicleType";

	public static boolean matches(String firstLine) {
		return firstLine.trim().equalsIgnoreCase(HEADER);
	}

	/** Writes the vehicles as a GEOCOUNTS file of the station into dir and returns it. */
	public File convert(File input, String stationID, String description, File dir) throws Exception {
		List<String> lines = Files.readAllLines(input.toPath());
		if (lines.isEmpty() || !matches(lines.get(0))) throw new Exception("Not a lidar vehicle file: " + input.getName());
		VehicleList vehicles = new VehicleList();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) continue;
			String[] f = RawFmtUtils.split(line, ',');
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
}
