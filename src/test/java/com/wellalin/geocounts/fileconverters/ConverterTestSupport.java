/*
 * Runs a converter the way production builds it and reads the result back. ready swaps the given
 * instance for a fresh factory one of the same class via keyOf, and convertToFile resolves the
 * returned name against the output folder. read, readZip and unzip decode the written text files,
 * and label and equipment pick single header values from them.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.SimpleContinuePredicate;
import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.traffic.formats.EquipmentRecords;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.StationLabels;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The shared test helper: takes a converter from TrafficServerFileConverterFactory.newConverter by
 * its format key, converts a file into a folder and reads the written .prn back with the decoder.
 */
public class ConverterTestSupport {
	static final TrafficServerFileConverterFactory FACTORY = new TrafficServerFileConverterFactory();

	/** The factory's converter of the given converter's class, found by its format key. */
	@SuppressWarnings("unchecked")
	static <C extends AbstractTrafficFileConverter> C ready(C converter) throws Exception {
		// The argument only supplies its class; the cast holds because keyOf matched that exact
		// class.
		return (C) FACTORY.newConverter(keyOf(converter));
	}

	/** The registry key whose converter has the given converter's class. */
	static String keyOf(AbstractTrafficFileConverter converter) {
		for (TrafficCountConverterRegistry k : TrafficCountConverterRegistry.values()) {
			GeoCountsRawFileConverter c = k.newConverter();
			// Uses exact class equality, so a subclass never matches; constants whose newConverter
			// gives null are skipped, and the first match wins.
			if (c != null && c.getClass() == converter.getClass()) return k.name();
		}
		throw new IllegalArgumentException("No format key for " + converter.getClass().getSimpleName());
	}

	/** Writes text to a file named name in dir. */
	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// ISO-8859-1 writes each char as one byte; chars above U+00FF become '?'.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/**
	 * Writes the bytes unchanged, for binary inputs.
	 */
	static File write(File dir, String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** Converts input into outDir with the converter's own options and returns the written file. */
	static File convertToFile(AbstractTrafficFileConverter converter, File input, File outDir) throws Exception {
		return convertToFile(converter, input, outDir, converter.createOptions());
	}

	static File convertToFile(AbstractTrafficFileConverter converter, File input, File outDir, GeoCountsRawFileConverterOptions options) throws Exception {
		// Converters return the written name; KistlerWIMLoggerConverter returns its absolute path.
		String written = ready(converter).convert(input, outDir, options, new SimpleContinuePredicate());
		// A relative name is resolved against outDir, where the converter wrote it.
		return new File(written).isAbsolute() ? new File(written) : new File(outDir, written);
	}

	/** Converts input and reads the written .prn back, header and body. */
	static RawTrafficData convert(AbstractTrafficFileConverter converter, File input, File outDir) throws Exception {
		return read(convertToFile(converter, input, outDir));
	}

	static RawTrafficData convert(AbstractTrafficFileConverter converter, File input, File outDir, GeoCountsRawFileConverterOptions options) throws Exception {
		return read(convertToFile(converter, input, outDir, options));
	}

	/** Unzips each .prn of a converter's zip into dir and reads it, in entry order. */
	static List<RawTrafficData> readZip(File zip, File dir) throws Exception {
		List<RawTrafficData> result = new ArrayList<RawTrafficData>();
		// Each entry is decoded as a text file, so the zip must hold only such files.
		for (File f : unzip(zip, dir)) result.add(read(f));
		return result;
	}

	/** Reads a GEOCOUNTS text file, header and body. */
	static RawTrafficData read(File prn) throws Exception {
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		// setAddBody(true) asks the decoder for the body as well as the header, which the tests'
		// tally and observation checks need.
		decoder.options.setAddBody(true);
		RawTrafficData result = new RawTrafficData();
		decoder.load(prn, result);
		return result;
	}

	/** Unpacks every entry of a zip into dir and returns the files, in entry order. */
	static List<File> unzip(File zip, File dir) throws Exception {
		List<File> result = new ArrayList<File>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : Collections.list(z.entries())) {
				File f = new File(dir, e.getName());
				// Entry names become paths under dir, and REPLACE_EXISTING lets a later entry or
				// an earlier run's file of the same name be overwritten; the zip is closed before
				// returning.
				Files.copy(z.getInputStream(e), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				result.add(f);
			}
		}
		return result;
	}

	/** The value of the station's first label of that field, or null. */
	static String label(RawTrafficData data, StationLabelElementField field) {
		for (StationLabels.Label l : data.header.S.SL.labels)
			if (l.kind.equals("SL") && l.field.equals(field.name())) return l.value;
		return null;
	}

	/** The value of the station's first equipment record of that field, or null. */
	static String equipment(RawTrafficData data, EquipmentStationElementField field) {
		for (EquipmentRecords.Rec r : data.header.S.SE.records)
			if (r.kind.equals("SE") && r.name.equals(field.name())) return r.value;
		return null;
	}
}
