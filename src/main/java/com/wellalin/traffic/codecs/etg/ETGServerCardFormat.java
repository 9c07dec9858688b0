/*
 * Reads an SCF text file line by line, tracking the current [BLOCK] header to decide how to handle
 * each line. Lines in [INSTALLATION] and [STATUS] are split at the first '=' into key and value,
 * and unknown keys are ignored. Vehicle lines are parsed by position into ETCServerCard_VEHICLE
 * until maxVehicles is reached. Everything gathered is returned in one
 * ETGServerCardDataLineHandlerImpl.
 */
package com.wellalin.traffic.codecs.etg;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an ExcelTech server card format (SCF) file: an [INSTALLATION] block and a [STATUS] block of
 * KEY=value lines, then a [VEHICLES] block of one vehicle per line (see ETCServerCard_VEHICLE).
 * Installation keys: SITE, DESC, FILE_VER, START and END (yyyy-MM-dd HH:mm:ss), LAT_LONG
 * (lat,lng[,height]). Status keys: LOOP, PIEZO, BATTERY.
 */
public class ETGServerCardFormat {

	/** A position as lat,lng[,height]; not set when the file gives none. */
	public static class LatLong {
		/**
		 * This stays null unless a LAT_LONG line is read.
		 */
		double[] latLngHeight;

		/** {lat, lng, height}, or null when no position was given. */
		public double[] toLatLngHeight() {
			return latLngHeight;
		}
	}

	public static class Installation {
		public String SITE, DESC, FILE_VER;
		/**
		 * 0 when the START or END key is missing.
		 */
		long start, end;
		public final LatLong LAT_LONG = new LatLong();

		public long getStartTime() {
			return start;
		}

		public long getEndTime() {
			return end;
		}
	}

	public static class Status {
		String LOOP, PIEZO;
		public String BATTERY;

		public String getLOOPStatus() {
			return LOOP;
		}

		public String getPIEZOStatus() {
			return PIEZO;
		}
	}

	/** What reading the lines of one file gathered. */
	public static class ETGServerCardDataLineHandlerImpl {
		public final Installation installation = new Installation();
		public final Status status = new Status();
		public final List<ETCServerCard_VEHICLE> vehicles = new ArrayList<ETCServerCard_VEHICLE>();

		public boolean hasWeight() {
			// True as soon as one vehicle has a positive weight; empty fields parse as 0, so they
			// never count.
			return vehicles.stream().anyMatch(v -> v.weightKg > 0);
		}

		public boolean hasLength() {
			return vehicles.stream().anyMatch(v -> v.lengthM > 0);
		}
	}

	/**
	 * Reads the file. At most maxVehicles vehicles are kept (-1 keeps all); every speed is
	 * multiplied by speedFactor (1.0 keeps them as recorded). A file without SITE is refused.
	 */
	public static ETGServerCardDataLineHandlerImpl read(File input, int maxVehicles, double speedFactor) throws Exception {
		ETGServerCardDataLineHandlerImpl result = new ETGServerCardDataLineHandlerImpl();
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat vehicleTime = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Until the first bracketed line, block matches no name, so any lines before it are
		// ignored.
		String block = "";
		try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				if (line.isEmpty()) continue;
				// Any bracketed line switches the block, and lines under an unrecognised block
				// name are skipped.
				if (line.startsWith("[")) {
					block = line;
					continue;
				}
				int eq = line.indexOf('=');
				// The key needs at least one character before the '=', so a line starting with '='
				// or without one gets an empty key and matches no case.
				String key = eq > 0 ? line.substring(0, eq).trim() : "", value = eq > 0 ? line.substring(eq + 1).trim() : "";
				if (block.equals("[INSTALLATION]")) {
					switch (key) {
					case "SITE": result.installation.SITE = value; break;
					case "DESC": result.installation.DESC = value; break;
					case "FILE_VER": result.installation.FILE_VER = value; break;
					case "START": result.installation.start = sdf.parse(value).getTime(); break;
					case "END": result.installation.end = sdf.parse(value).getTime(); break;
					case "LAT_LONG":
						String[] ll = RawFmtUtils.split(value, ',');
						// Height defaults to 0 when only lat,lng is given.
						result.installation.LAT_LONG.latLngHeight = new double[] { Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), ll.length > 2 ? Double.parseDouble(ll[2]) : 0 };
						break;
					default:
					}
				} else if (block.equals("[STATUS]")) {
					switch (key) {
					case "LOOP": result.status.LOOP = value; break;
					case "PIEZO": result.status.PIEZO = value; break;
					case "BATTERY": result.status.BATTERY = value; break;
					default:
					}
				} else if (block.equals("[VEHICLES]") && (maxVehicles < 0 || result.vehicles.size() < maxVehicles)) {
					String[] f = RawFmtUtils.split(line, ',');
					ETCServerCard_VEHICLE v = new ETCServerCard_VEHICLE();
					v.id = Long.parseLong(f[0]);
					// Vehicle times carry milliseconds, unlike START and END.
					v.time = vehicleTime.parse(f[1]).getTime();
					v.lane = Integer.parseInt(f[2]);
					// Speeds are scaled as they are read; a factor of 2.0 turns 50 into 100.
					v.speedKph = Double.parseDouble(f[3]) * speedFactor;
					v.lengthM = number(f, 4);
					// The class goes through the same empty-means-0 parse, then is truncated to an
					// int.
					v.vclass = (int) number(f, 5);
					v.weightKg = number(f, 6);
					v.surfaceTempC = number(f, 7);
					result.vehicles.add(v);
				}
			}
		}
		// The SITE check runs only after the whole file is read, so a SITE line may come after the
		// vehicles.
		if (result.installation.SITE == null) throw new Exception("SCF file has no SITE in its [INSTALLATION] block");
		return result;
	}

	/**
	 * A missing trailing field or an empty one gives 0 rather than an error.
	 */
	private static double number(String[] f, int i) {
		return i < f.length && !f[i].isEmpty() ? Double.parseDouble(f[i]) : 0;
	}
}
