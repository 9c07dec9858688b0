/*
 * Splits an axle-per-line WIM CSV into one traffic data file per site, with each lane as a
 * channel. The first line must be the variant's header. Each later line adds one axle to the
 * current vehicle. A new vehicle starts whenever the site/vehicle-ID pair differs from the line
 * before, so all axle lines of a vehicle must be adjacent. Vehicles are gathered per site in
 * sorted maps. At the end, each site's data is sorted, its start and stop times are derived, and
 * it is written under a name built from its site ID and start time.
 */
package com.wellalin.traffic.codecs.nhvr;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.Vehicle;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.VehicleFieldsEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Decodes NHVR WIM database axle exports (see NHVRWIMCSVConverterVariantEnum) into GEOCOUNTS files,
 * one per site, with a channel per lane.
 */
public class NHVRWIMDBDecoder {

	/**
	 * Splits the axle file into one file per site, written to outputDir (the input's folder when
	 * null). Axle records are written when includeAxles is set. Stops reading when shouldContinue
	 * answers false to the vehicle ID about to be read. Returns the files written.
	 */
	public static List<File> splitAxleFile(File input, File outputDir, boolean includeAxles, NHVRWIMCSVConverterVariantEnum variant, Predicate<Object> shouldContinue) throws Exception {
		// A null output directory falls back to the input's absolute parent folder, so a relative
		// input name still resolves to a real folder.
		if (outputDir == null) outputDir = input.getAbsoluteFile().getParentFile();
		List<String> lines = Files.readAllLines(input.toPath());
		// The header line decides the variant, and a mismatch or null variant refuses the whole
		// file before anything is written.
		if (lines.isEmpty() || variant == null || NHVRWIMCSVConverterVariantEnum.get(lines.get(0)) != variant) throw new Exception("Not an NHVR WIM axle file of the " + variant + " layout: " + input.getName());
		// Both maps are keyed by site ID and are TreeMaps, so the files are written and returned
		// in site-ID order.
		Map<String, WellalinPRNData> sites = new TreeMap<>();
		Map<String, List<Vehicle>> vehicles = new TreeMap<>();
		String vehicleKey = null;
		Vehicle vehicle = null;
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) continue;
			String[] f = RawFmtUtils.split(line, ',');
			String site = f[0];
			// The key joins site and vehicle ID. The same vehicle ID at two sites therefore gives
			// two vehicles, while lines of one vehicle interleaved with another's would split it
			// into several vehicles.
			if (!(site + "/" + f[1]).equals(vehicleKey)) {
				// The predicate is only asked at a vehicle's first line, so reading never stops
				// partway through a vehicle's axles.
				if (shouldContinue != null && !shouldContinue.test(f[1])) break;
				vehicleKey = site + "/" + f[1];
				int lane = Integer.parseInt(f[2]);
				vehicle = new Vehicle(RawFmtUtils.parseUniversalDateTime23(f[4]), lane);
				vehicle.setVehicleID(Long.parseLong(f[1]));
				vehicle.setSpeed(Double.parseDouble(f[5]));
				// The gross weight starts at zero because each axle line below adds its mass to
				// it.
				vehicle.setGrossWeightKg(0);
				vehicle.setVehicleClass(Integer.parseInt(f[6]));
				// The site's data is created on its first vehicle. The lane's channel is
				// (re)declared for every vehicle, pointing in the compass direction from column 3.
				sites.computeIfAbsent(site, k -> newData(input, k, includeAxles)).header.S.addChannel(lane).setTo(Compass.fromString(f[3]).code(), lane, false);
				vehicles.computeIfAbsent(site, k -> new ArrayList<>()).add(vehicle);
			}
			// Column 8 is scaled by 1000 into the kilogram value, so 4.25 becomes 4250.
			double massKg = Double.parseDouble(f[8]) * 1000;
			// An empty spacing column is taken as 0.
			vehicle.addAxle(f[9].isEmpty() ? 0 : Double.parseDouble(f[9]), massKg);
			vehicle.setGrossWeightKg(vehicle.getGrossWeightKg() + massKg);
		}
		List<File> result = new ArrayList<>();
		for (Map.Entry<String, WellalinPRNData> e : sites.entrySet()) {
			WellalinPRNData data = e.getValue();
			// Vehicles are added only after every line is read, so one site's vehicles may arrive
			// from anywhere in the input.
			data.addVehicles(vehicles.get(e.getKey()));
			data.sortObservations();
			// The start time set here names the file on the next line, so it must follow the sort
			// and come before naming.
			data.setStationStartStopFromObservations();
			File f = new File(outputDir, RawTrafficDataFilename.create(e.getKey(), RawFmtUtils.newGregorianCalendar(data.header.S.SR.getStartTime()), 0).toString());
			RawTrafficDataFileTXTEncoder.writeData(f, data);
			result.add(f);
		}
		return result;
	}

	/**
	 * Declares the vehicle fields every site file carries. Axle spacing and mass fields are
	 * declared only when axle records are asked for.
	 */
	private static WellalinPRNData newData(File input, String site, boolean includeAxles) {
		WellalinPRNData data = new WellalinPRNData();
		data.header.F.FV.addSource(input.getName());
		data.header.S.SI.set(site);
		data.header.VV.addField(VehicleFieldsEnum.vehicleid);
		data.header.VV.addField(VehicleFieldsEnum.speed);
		data.header.VV.addField(VehicleFieldsEnum.vclass);
		data.header.VV.addField(VehicleFieldsEnum.naxles);
		data.header.VV.addField(VehicleFieldsEnum.mass);
		if (includeAxles) {
			data.header.VA.addField(AxleFieldsEnum.aspace);
			data.header.VA.addField(AxleFieldsEnum.amass);
		}
		return data;
	}
}
