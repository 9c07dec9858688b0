/*
 * Turns a weigh-in-motion CSV into a traffic data file. OtherLidarDecoder.rows checks the header
 * and splits the rows. convert builds a Vehicle with speed, gross weight, axle count and one axle
 * per listed weight, then declares those vehicle and axle fields. It passes the result to
 * MLFFVehicleInfoDecoder.write with a station ID taken from the file name and no description.
 */
package com.wellalin.traffic.codecs.vanjee;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.VehicleFieldsEnum;

import java.io.File;

/**
 * Decodes the vehicle CSV of a Vanjee weigh-in-motion system: the header line below, then one
 * vehicle a row (time yyyy-MM-dd HH:mm:ss.SSS, lane, km/h, gross kg, axle count, the axle weights
 * in kg and the spacings between axles in metres, each list separated by semicolons).
 */
public class WIMVehicleInfoDecoder {
	private static final String HEADER = "PassTime,LaneNo,Speed(km/h),TotalWeight(kg),AxleCount,AxleWeights(kg),AxleDistances(m)";

	public static boolean matches(String firstLine) {
		return firstLine.trim().equalsIgnoreCase(HEADER);
	}

	/** Writes the vehicles into dir as a file of the station named like the input (less its extension). */
	public File convert(File input, File dir) throws Exception {
		VehicleList vehicles = new VehicleList();
		for (String[] f : OtherLidarDecoder.rows(input, HEADER)) {
			Vehicle v = new Vehicle(RawFmtUtils.parseUniversalDateTime23(f[0]), Integer.parseInt(f[1]));
			v.setSpeed(Double.parseDouble(f[2]));
			v.setGrossWeightKg(Double.parseDouble(f[3]));
			v.setNumberOfAxles(Integer.parseInt(f[4]));
			String[] weights = RawFmtUtils.split(f[5], ';'), spacings = RawFmtUtils.split(f[6], ';');
			// Axle a gets the spacing listed just before it, and the first axle gets 0. For
			// example, weights 5200;8100;8000 with spacings 3.4;1.3 give axles (0, 5200), (3.4,
			// 8100) and (1.3, 8000). The spacing list needs at least one entry fewer than the
			// weight list, and the AxleCount field is stored as given, not checked against it.
			for (int a = 0; a < weights.length; a++) v.addAxle(a == 0 ? 0 : Double.parseDouble(spacings[a - 1]), Double.parseDouble(weights[a]));
			vehicles.add(v);
		}
		WellalinPRNData data = new WellalinPRNData();
		data.header.VV.addField(VehicleFieldsEnum.speed);
		data.header.VV.addField(VehicleFieldsEnum.mass);
		data.header.VV.addField(VehicleFieldsEnum.naxles);
		data.header.VA.addField(AxleFieldsEnum.aspace);
		data.header.VA.addField(AxleFieldsEnum.amass);
		String name = input.getName();
		// The name is cut at the last dot, so site.north.csv gives site.north, and a name without
		// a dot is used whole.
		String stationID = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		return MLFFVehicleInfoDecoder.write(data, vehicles, input, stationID, null, dir);
	}
}
