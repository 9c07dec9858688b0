/*
 * Builds vehicle records from a FangRui zip without opening any image. Each CSV entry is read line
 * by line, and the last field's file name is matched against the image name pattern. The time,
 * lane, speed, length and class of a vehicle all come from that name. A zip with no matching name
 * is refused.
 */
package com.wellalin.traffic.codecs.fangrui;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleFieldsEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Decodes a FangRui lidar zip: its CSV files list the snapshot image of each vehicle, last in the
 * row, and the image's name holds the vehicle:
 * <pre>yyyyMMddHHmmssSSS_lane_speed(km/h)_length(m)_class.jpg</pre>
 * Rows whose last field is no such name (a header) are skipped; the images themselves are not read.
 */
public class ImageFilenameCSVDecoder {
	/**
	 * Groups: a 17-digit time to the millisecond, then lane, speed, length and class; both .jpg
	 * and .jpeg match, in any case.
	 */
	private static final Pattern IMAGE = Pattern.compile("(\\d{17})_(\\d+)_([\\d.]+)_([\\d.]+)_(\\d+)\\.jpe?g", Pattern.CASE_INSENSITIVE);

	public RawTrafficData load(File zip) throws Exception {
		WellalinPRNData data = new WellalinPRNData();
		data.header.F.FV.addSource(zip.getName());
		data.header.VV.addField(VehicleFieldsEnum.speed);
		data.header.VV.addField(VehicleFieldsEnum.length);
		data.header.VV.addField(VehicleFieldsEnum.vclass);
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
				if (!e.getName().toLowerCase().endsWith(".csv")) continue;
				// The reader is not closed: closing it would close zis and stop the loop over
				// entries, and readLine returns null at the end of the current entry.
				BufferedReader in = new BufferedReader(new InputStreamReader(zis, StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null;) {
					String[] f = RawFmtUtils.split(line, ',');
					// getName strips any folder, so "img/20240301070312250_2_52.5_4.5_2.jpg" gives
					// lane 2, 52.5 km/h, 4.5 m, class 2.
					Matcher m = IMAGE.matcher(new File(f[f.length - 1]).getName());
					if (!m.matches()) continue;
					Vehicle v = new Vehicle(RawFmtUtils.simpleDateFormat("yyyyMMddHHmmssSSS").parse(m.group(1)).getTime(), Integer.parseInt(m.group(2)));
					v.setSpeed(Double.parseDouble(m.group(3)));
					v.setLength(Double.parseDouble(m.group(4)));
					v.setVehicleClass(Integer.parseInt(m.group(5)));
					data.addVehicle(v);
				}
			}
		}
		// Vehicles from all the CSV entries are gathered into one data set, which is refused if
		// none were found.
		if (data.numberOfObservations() == 0) throw new Exception("No vehicle image names found in " + zip.getName());
		return data;
	}
}
