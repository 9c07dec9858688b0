/*
 * Loads HARE JSON-lines vehicle files into raw traffic data. loadDir gathers the files and reads
 * each line with the JSON library, toRecord maps the fields to a TirtlRecord, and toData sets up
 * the station, vehicle fields and classifier, adds the vehicles and rebuilds hourly tallies from
 * them. All records are held in memory before toData runs, and decompression goes through
 * TirtlReader2.open. toRecord reads the hashing flag, so setHashNumberPlates must come before
 * loadDir.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Reads HARE vehicle files: one JSON object a line, for example
 * <pre>
 * {"site":"S12","time":"2024-03-05 07:10:02.5","utcoffset":600,"lane":1,"speed":-52.3,"class":1,
 *  "axles":2,"length":4.5,"wheelbase":2.7,"plate":"ABC123"}
 * </pre>
 * with the meanings of the TIRTL CSV columns of the same names (see TirtlFileSchema); only site and
 * time are required. Files end in .json, optionally compressed (.json.gz, .json.bz2, .json.zip).
 * Times become local times, and vehicles with a negative speed go to their lane's opposite channel.
 */
public class HareJSONReader {
	private boolean hashNumberPlates = true;

	/** When set (the default), number plates are replaced by their SHA-256 hash in hex. */
	public void setHashNumberPlates(boolean hashNumberPlates) {
		this.hashNumberPlates = hashNumberPlates;
	}

	/**
	 * Reads every HARE file in the folder, in name order, or the one file when dirOrFile is a file.
	 * The station is the site of the first record.
	 */
	public RawTrafficData loadDir(File dirOrFile) throws Exception {
		// Files sort by full path, so within a folder by name; day files such as
		// "S12_20240305.json" then come in date order.
		File[] files = dirOrFile.isDirectory() ? dirOrFile.listFiles(f -> f.isFile() && isHareFile(f.getName())) : new File[] { dirOrFile };
		Arrays.sort(files);
		List<TirtlRecord> recs = new ArrayList<TirtlRecord>();
		String site = null;
		for (File f : files) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(TirtlReader2.open(f), StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.trim().isEmpty()) continue;
					JSONObject json = new JSONObject(line);
					// The station ID comes from the first non-blank line of the first file read.
					if (site == null) site = json.getString("site");
					recs.add(toRecord(json));
				}
			}
		}
		// A folder with no HARE files, or files holding only blank lines, ends here.
		if (recs.isEmpty()) {
			throw new Exception("No HARE records in " + dirOrFile.getName());
		}
		return toData(site, recs);
	}

	static boolean isHareFile(String name) {
		String lower = name.toLowerCase();
		TirtlReader2.COMPRESSED c = TirtlReader2.COMPRESSED.of(lower);
		// "a.JSON.GZ" lowercases to end in ".json.gz" and is accepted; "a.csv.gz" has a
		// compression but no .json before it, so it is rejected.
		return lower.endsWith(".json") || (c != null && lower.endsWith(".json." + c.name()));
	}

	private TirtlRecord toRecord(JSONObject json) throws Exception {
		TirtlRecord r = new TirtlRecord();
		// The time text is read as UTC in the shared TIRTL format: "2024-03-05 07:10:02.5" gives
		// that UTC instant in epoch milliseconds, 500 ms past the second.
		r.timeUTC = LocalDateTime.parse(json.getString("time"), TirtlReader2.TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
		// Missing fields take defaults: offset 0, lane 1, class and axles 0, and measures 0.
		r.TimeZone_AddMinutes = json.optInt("utcoffset", 0);
		r.Lane = json.optInt("lane", 1);
		r.SpeedKPH = json.optDouble("speed", 0);
		r.Class = json.optInt("class", 0);
		r.Axles = json.optInt("axles", 0);
		r.LengthM = json.optDouble("length", 0);
		r.WheelBaseM = json.optDouble("wheelbase", 0);
		String plate = json.optString("plate", null);
		if (plate != null && hashNumberPlates) {
			// The hash is 64 lowercase hex characters over the plate's UTF-8 bytes; with hashing
			// off, the plate text is stored as read.
			plate = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(plate.getBytes(StandardCharsets.UTF_8)));
		}
		r.setNumberPlate(plate);
		return r;
	}

	private static RawTrafficData toData(String site, List<TirtlRecord> recs) throws Exception {
		WellalinPRNData data = new WellalinPRNData();
		data.header.S.SI.set(site);
		SetVehicleFieldsForTwoDetectors fields = new SetVehicleFieldsForTwoDetectors();
		// Whether axle spacings are vehicle fields is decided by the first record alone, before
		// any vehicle is added.
		fields.hasAxleSpacings = recs.get(0).hasAxleInfo();
		fields.addClassifier(WKClassificationSystemName._austroads94x);
		fields.operate(data);
		for (TirtlRecord r : recs) {
			// The idtag field is requested for each record that has a plate.
			if (r.getNumberPlate() != null) data.header.VV.addField(VehicleFieldsEnum.idtag);
			data.addVehicle(r.toVehicle(true, true));
		}
		// Tallies are built only after all vehicles are in, and the station's start and stop then
		// come from those tallies.
		new RebuildHourlyTalliesFromVehicles().operate(data);
		data.setStationStartStopFromTallies(true);
		return data;
	}
}
