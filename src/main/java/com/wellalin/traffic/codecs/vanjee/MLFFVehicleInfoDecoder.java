/*
 * Turns a lidar text log into a traffic data file. convert picks out the vehicle lines with the
 * LINE pattern, reads their key=value pairs into Vehicle objects, declares the vehicle fields they
 * carry and hands everything to write. The other decoders of this package also call write after
 * declaring their own fields. write fills in the source, station and label, orders the
 * observations and names the output file after the station and the start time.
 */
package com.wellalin.traffic.codecs.vanjee;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleFieldsEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the extended vehicle log of a Vanjee multi-lane free flow lidar, one vehicle a line:
 * <pre>[2024-03-01 07:00:01.250] MLFFVehicleInfo id=17 lane=1 speed=54.2 length=4.6 type=2</pre>
 * Speed in km/h, length in metres, type the lidar's vehicle class; other keys (such as width and
 * height) are skipped, and so are lines of other messages.
 */
public class MLFFVehicleInfoDecoder {
	/**
	 * Group 1 is the 23-character timestamp inside the brackets, and group 2 is the run of
	 * space-led key=value pairs. A value may hold any non-space characters, and any other text
	 * after the last pair makes the line fail to match.
	 */
	private static final Pattern LINE = Pattern.compile("\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\] MLFFVehicleInfo((?: \\w+=\\S+)*)");

	public static boolean matches(String line) {
		// The line is trimmed first, as convert also does, so a line accepted here is also
		// accepted there.
		return LINE.matcher(line.trim()).matches();
	}

	/** Writes the vehicles as a GEOCOUNTS file of the station into dir and returns it. */
	public File convert(File input, String stationID, String description, File dir) throws Exception {
		VehicleList vehicles = new VehicleList();
		for (String line : Files.readAllLines(input.toPath())) {
			Matcher m = LINE.matcher(line.trim());
			if (!m.matches()) continue;
			Map<String, String> values = new HashMap<>();
			// Each pair is split at its first '=', so a value may contain further '=' signs; a
			// repeated key keeps its last value.
			for (String pair : m.group(2).trim().split(" ")) values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			// The lane becomes the channel. A line missing lane, id, speed, length or type throws
			// while parsing, which aborts the whole conversion.
			Vehicle v = new Vehicle(RawFmtUtils.parseUniversalDateTime23(m.group(1)), Integer.parseInt(values.get("lane")));
			v.setVehicleID(Long.parseLong(values.get("id")));
			v.setSpeed(Double.parseDouble(values.get("speed")));
			v.setLength(Double.parseDouble(values.get("length")));
			v.setVehicleClass(Integer.parseInt(values.get("type")));
			vehicles.add(v);
		}
		WellalinPRNData data = new WellalinPRNData();
		data.header.VV.addField(VehicleFieldsEnum.vehicleid);
		data.header.VV.addField(VehicleFieldsEnum.speed);
		data.header.VV.addField(VehicleFieldsEnum.length);
		data.header.VV.addField(VehicleFieldsEnum.vclass);
		return write(data, vehicles, input, stationID, description, dir);
	}

	/**
	 * Adds the vehicles to data, whose vehicle fields are declared, and writes it as a file of the
	 * station (with its description, when not null) into dir, named by the first vehicle's time.
	 */
	static File write(WellalinPRNData data, List<Vehicle> vehicles, File source, String stationID, String description, File dir) throws Exception {
		// An empty list is rejected here because the file name below is built from the start time
		// of the observations.
		if (vehicles.isEmpty()) throw new Exception("No vehicles found in " + source.getName());
		data.header.F.FV.addSource(source.getName());
		data.header.S.SI.set(stationID);
		if (description != null) data.header.S.SL.addStationLabel(StationLabelElementField.description, description);
		data.addVehicles(vehicles);
		data.sortObservations();
		// The start time read for the file name is set here from the observations, so this call
		// must come after addVehicles.
		data.setStationStartStopFromObservations();
		File result = new File(dir, RawTrafficDataFilename.create(stationID, RawFmtUtils.newGregorianCalendar(data.header.S.SR.getStartTime()), 0).toString());
		RawTrafficDataFileTXTEncoder.writeData(result, data);
		return result;
	}
}
