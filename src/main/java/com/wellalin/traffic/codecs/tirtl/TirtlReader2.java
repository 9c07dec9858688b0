/*
 * Reads TIRTL CSV vehicle files into TirtlRecord lists. open picks a decompressor from the
 * extension, load expands a compressed file to a temporary plain file and reads it, and read
 * builds a schema from the header line and parses each data line with it. Options are set through
 * setConfig or directly before loading, and CONVERT_NEGSPEED_TO_CHANNEL decides which channel each
 * record is counted under. The caller supplies the per-channel count array, and load and
 * loadFromDir add to it across files.
 */
package com.wellalin.traffic.codecs.tirtl;

import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Reads TIRTL vehicle CSV files: a header line naming the columns (see TirtlFileSchema), then one
 * vehicle a line. Files may be compressed as .gz, .bz2 or .zip (the first entry is read).
 */
public class TirtlReader2 {
	/**
	 * The compression is chosen from the file name alone, not from the content.
	 */
	public enum COMPRESSED {
		gz, bz2, zip;

		/** The compression named by the file's extension, or null for none. */
		public static COMPRESSED of(String fileName) {
			for (COMPRESSED c : values()) {
				// Case is ignored, so "S12_20240305.CSV.GZ" gives gz.
				if (fileName.toLowerCase().endsWith("." + c.name())) {
					return c;
				}
			}
			return null;
		}

		InputStream decompress(InputStream in) throws IOException {
			switch (this) {
			case gz:
				return new GZIPInputStream(in);
			case bz2:
				return new BZip2CompressorInputStream(in);
			default:
				ZipInputStream zip = new ZipInputStream(in);
				// An archive with no entries fails here rather than reading as an empty file.
				if (zip.getNextEntry() == null) {
					throw new IOException("Empty zip file");
				}
				return zip;
			}
		}
	}

	public static class TirtlReader2Options {
		/** Shift times by the record's UTC offset instead of recording the zone. */
		public boolean ADD_TIMEZONE_TO_TIME = false;
		/** Put vehicles with a negative speed on channel lane + TirtlRecord.OPPOSITE_CHANNEL_OFFSET. */
		public boolean CONVERT_NEGSPEED_TO_CHANNEL = false;
		public boolean rebuildGCHourlyTallies = true;
		/** Classes removed from the result, or null; as a native option, IDs joined by '+'. */
		public int[] removeClassIDs = null;

		/** The options a user may set, with their current values. */
		public Map<String, String> getAsConverterNativeOptions() {
			Map<String, String> result = new LinkedHashMap<String, String>();
			result.put("addtimezone", Boolean.toString(ADD_TIMEZONE_TO_TIME));
			result.put("negspeedtochannel", Boolean.toString(CONVERT_NEGSPEED_TO_CHANNEL));
			result.put("rebuildtallies", Boolean.toString(rebuildGCHourlyTallies));
			StringBuilder classes = new StringBuilder();
			if (removeClassIDs != null) {
				for (int c : removeClassIDs) {
					// IDs {3, 10} give "3+10"; null or no IDs give "".
					if (classes.length() > 0) classes.append('+');
					classes.append(c);
				}
			}
			result.put("removeclasses", classes.toString());
			return result;
		}
	}

	/**
	 * The fraction is optional, with 1 to 9 digits after a point: "07:10:02" and "07:10:02.125"
	 * both parse, the latter 125 ms later.
	 */
	static final DateTimeFormatter TIME = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd().toFormatter();

	public final TirtlReader2Options options = new TirtlReader2Options();

	/** Applies the native options that config sets, as GeoCountsRawFileConverterOptions reads them. */
	public void setConfig(String config) {
		GeoCountsRawFileConverterOptions o = new GeoCountsRawFileConverterOptions();
		o.setDecoderConfig(config);
		// Each option keeps its current value when config does not set it.
		options.ADD_TIMEZONE_TO_TIME = o.getNativeBoolean("addtimezone", options.ADD_TIMEZONE_TO_TIME);
		options.CONVERT_NEGSPEED_TO_CHANNEL = o.getNativeBoolean("negspeedtochannel", options.CONVERT_NEGSPEED_TO_CHANNEL);
		options.rebuildGCHourlyTallies = o.getNativeBoolean("rebuildtallies", options.rebuildGCHourlyTallies);
		String classes = o.getNative("removeclasses");
		// An absent or empty removeclasses leaves removeClassIDs as it was, so a list cannot be
		// cleared here.
		if (classes != null && !classes.isEmpty()) {
			options.removeClassIDs = RawFmtUtils.splitInt(classes, '+');
		}
	}

	/** Opens the file, decompressing it as its extension says. */
	public static InputStream open(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		COMPRESSED c = COMPRESSED.of(file.getName());
		// Other extensions get the plain buffered stream, so a .csv is read directly.
		return c == null ? in : c.decompress(in);
	}

	/**
	 * Adds the records of the file to result and counts them in out_countInlanes100 by channel. A
	 * compressed file is first expanded to a temporary file, which is deleted afterwards when
	 * deleteCompressed is set.
	 */
	public void load(File file, List<TirtlRecord> result, int[] out_countInlanes100, boolean deleteCompressed) throws Exception {
		File plain = file;
		if (COMPRESSED.of(file.getName()) != null) {
			// The whole file is expanded before parsing, so the temporary file needs room for the
			// uncompressed data.
			plain = File.createTempFile("tirtl", ".csv");
			try (InputStream in = open(file)) {
				Files.copy(in, plain.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(plain), StandardCharsets.UTF_8))) {
			// The original file's name, not the temporary one, goes into error messages.
			read(reader, file.getName(), result, out_countInlanes100);
		} finally {
			// With deleteCompressed false the expanded copy stays in the temporary folder; a plain
			// input file is never deleted.
			if (plain != file && deleteCompressed) {
				plain.delete();
			}
		}
	}

	/**
	 * Loads those of the named files that exist in dir, in the order given.
	 */
	public List<TirtlRecord> loadFromDir(File dir, List<String> fileNames, int[] out_countInlanes100) throws Exception {
		List<TirtlRecord> result = new ArrayList<TirtlRecord>();
		for (String name : fileNames) {
			File f = new File(dir, name);
			if (f.isFile()) {
				// Missing names are skipped without error, and each expanded temporary copy is
				// deleted after reading.
				load(f, result, out_countInlanes100, true);
			}
		}
		return result;
	}

	private void read(BufferedReader reader, String fileName, List<TirtlRecord> result, int[] out_countInlanes100) throws Exception {
		String header = reader.readLine();
		// An empty file adds nothing and is not an error.
		if (header == null) {
			return;
		}
		// Only a time column is required; a header with no other known field still loads, with
		// default values.
		TirtlFileSchema schema = TirtlFileSchema.createFromFieldNames(header, ',');
		if (!schema.hasTime()) {
			throw new Exception("No time column in " + fileName);
		}
		String line;
		int lineNo = 1;
		while ((line = reader.readLine()) != null) {
			lineNo++;
			if (line.trim().isEmpty()) continue;
			TirtlRecord rec;
			try {
				// The limit -1 keeps trailing empty values, so columns keep their positions.
				rec = parse(schema, line.split(",", -1));
			} catch (RuntimeException e) {
				// Runtime exceptions from the date and number parsers are rethrown with the file
				// name and line number.
				throw new Exception(fileName + " line " + lineNo + ": " + e.getMessage(), e);
			}
			result.add(rec);
			// The channel index must lie within out_countInlanes100; it depends on the lane and,
			// when the option is set, on the sign of the speed.
			out_countInlanes100[rec.getChannel(options.CONVERT_NEGSPEED_TO_CHANNEL)]++;
		}
	}

	private static TirtlRecord parse(TirtlFileSchema schema, String[] values) {
		TirtlRecord r = new TirtlRecord();
		// The time is parsed as UTC; the offset is stored separately and not applied here.
		r.timeUTC = LocalDateTime.parse(schema.get(values, TirtlFileSchema.Field.time), TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
		r.TimeZone_AddMinutes = toInt(schema.get(values, TirtlFileSchema.Field.utcoffset), 0);
		// When a value is absent or empty: lane 1, offset, class and axles 0, measures 0.0, plate
		// and station null.
		r.Lane = toInt(schema.get(values, TirtlFileSchema.Field.lane), 1);
		r.SpeedKPH = toDouble(schema.get(values, TirtlFileSchema.Field.speed));
		r.Class = toInt(schema.get(values, TirtlFileSchema.Field.class_), 0);
		r.Axles = toInt(schema.get(values, TirtlFileSchema.Field.axles), 0);
		r.LengthM = toDouble(schema.get(values, TirtlFileSchema.Field.length));
		r.WheelBaseM = toDouble(schema.get(values, TirtlFileSchema.Field.wheelbase));
		r.setNumberPlate(emptyToNull(schema.get(values, TirtlFileSchema.Field.plate)));
		r.stationDescription = emptyToNull(schema.get(values, TirtlFileSchema.Field.station));
		return r;
	}

	static int toInt(String s, int ifMissing) {
		// Empty and missing are treated alike: "" and null both give ifMissing.
		return s == null || s.isEmpty() ? ifMissing : Integer.parseInt(s);
	}

	static double toDouble(String s) {
		return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}
}
