/*
 * Covers three radar formats: the Armadillo text log, Armadillo binary .dat packets, and Tetryon
 * CSV, either plain or zipped. Inputs are built in memory: packet assembles binary packets with le
 * writing little-endian fields, and TETRYON is a title line, a header and three vehicles. The time
 * and tetryon helpers format results as strings so that whole lists can be compared. The last test
 * switches on the Tetryon options for speed anti-aliasing and car length and checks how classes,
 * speeds and the change log respond.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleRec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HoustonRadarConvertersTest {
	@TempDir
	File dir;

	/**
	 * The first line is a title that must come before the header; the second Tetryon test shows
	 * that the header alone is refused.
	 */
	static final String TETRYON = "Tetryon raw data\n"
			+ "Date,Time,LocationNo,IntervalNo,VehicleNo,Lane,Direction,Speed,Length\n"
			+ "2019-05-01,08:00:01,1234,1,1,1,N,56,450\n"
			+ "2019-05-01,08:05:00,1234,1,2,2,S,61,1250\n"
			+ "2019-05-01,09:20:00,1234,6,3,1,N,48,380\n";

	@Test
	void convertsArmadilloLogWithAChannelPerDirection() throws Exception {
		// Records are out of time order. Channels are expected per direction with N as channel 1
		// even though S appears first, and the start is rounded down to 08:00.
		File in = ConverterTestSupport.write(dir, "log.txt", "Date&Time,Speed,Class,Direction\n"
				+ "2019-05-01 08:10:05,52.5,3,S\n2019-05-01 08:00:01,45,1,N\n2019-05-01 09:00:00,30,7,N\n");
		assertTrue(new ArmadilloTxtConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new ArmadilloTxtConverter(), in, dir);

		assertEquals("ARMADILLO", data.header.S.SI.getValue());
		assertEquals("2019-05-01T08:00:00.000", time(data.header.S.SR.getStartTime()));
		// Two direction labels and then four class labels with an empty scope, which is why the
		// strings contain two spaces.
		assertEquals(List.of("SLC 1 N", "SLC 2 S", "SL  Error", "SL  Small", "SL  Medium", "SL  Large"),
				data.header.S.SL.labels.stream().map(l -> l.kind + " " + l.scope + " " + l.value).toList());
		assertEquals(3, data.header.T.TC.numberOfClasses);
		// Observations keep the file order, and class 7 is expected as class 0.
		assertEquals(List.of("2 2019-05-01T08:10:05.000 52.5 3", "1 2019-05-01T08:00:01.000 45.0 1", "1 2019-05-01T09:00:00.000 30.0 0"),
				data.observations().stream().map(v -> v.getChannel() + " " + time(v.getTime()) + " " + v.speedKph + " " + v.otherClassifications.vclassType[0]).toList());
	}

	@Test
	void armadilloLogNeedsTwoRecordLinesAndRecords() throws Exception {
		// A header with a single record is too little for canConvert.
		assertFalse(new ArmadilloTxtConverter().canConvert("a.txt", List.of("Date&Time,Speed,Class,Direction", "2019-05-01 08:00:01,45,1,N")));
		// Blank lines after the header pass the format check, but conversion then finds no
		// records.
		File empty = ConverterTestSupport.write(dir, "empty.txt", "Date&Time,Speed,Class,Direction\n\n\n");
		ConverterException ex = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new ArmadilloTxtConverter(), empty, dir));
		assertEquals("No data found in file", ex.errorMessage);
	}

	@Test
	void convertsDatPacketsKeepingMeasuredVehicles() throws Exception {
		// The packet time is in whole seconds, so the parsed milliseconds are divided by 1000.
		long t0 = RawFmtUtils.parseUniversalDateTime23("2019-05-01 08:00:00.000") / 1000;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.writeBytes(packet('T', 1, t0, -25, 1234));
		// 50 km/h and 5 ft; an unmeasured one; 40 km/h and 12 ft; 8 ft.
		bytes.writeBytes(packet('V', 2, t0 + 60, 215, 500, 50, 50, 700, 0, 0, 900, 40, 120));
		// A temperature of 200 tenths gives 20.0 °C, and a length of 80 tenths of a foot gives
		// 2.4384 m and class 2.
		bytes.writeBytes(packet('V', 3, t0 + 3600, 200, 0, 70, 80));
		File in = ConverterTestSupport.write(dir, "site.dat", bytes.toByteArray());
		assertTrue(new ArmadilloDatFileConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new ArmadilloDatFileConverter(), in, dir);

		assertEquals("UNKNOWN", data.header.S.SI.getValue());
		assertEquals("site", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals("2019-05-01T08:00:00.000 2019-05-01T09:00:00.000", time(data.header.S.SR.getStartTime()) + " " + time(data.header.S.SR.getEndTime()));
		// The zero-speed entry is dropped. Offsets 500 and 900 ms are added to t0 + 60 s, the V
		// packet's 215 tenths gives 21.5 °C, and 50 and 120 tenths of a foot give 1.524 m and
		// 3.6576 m.
		assertEquals(List.of("2019-05-01T08:01:00.500 50.0 1.524 1 21.5", "2019-05-01T08:01:00.900 40.0 3.6576 3 21.5", "2019-05-01T09:00:00.000 70.0 2.4384 2 20.0"),
				data.observations().stream().map(v -> time(v.getTime()) + " " + v.speedKph + " " + Math.round(v.lengthMeters * 1e4) / 1e4 + " "
						+ v.otherClassifications.vclassType[0] + " " + v.tempAirC).toList());
		// A file holding only one T packet is refused.
		assertFalse(new ArmadilloDatFileConverter().canConvert(ConverterTestSupport.write(dir, "one.dat", packet('T', 1, t0, 0, 0))));
		// A first packet over 127 bytes long.
		bytes.reset();
		// 26 empty vehicles of 5 bytes, plus 11 header bytes and a count byte, make 142 bytes, so
		// the length byte is written above 127.
		bytes.writeBytes(packet('V', 4, t0, 0, new int[78]));
		bytes.writeBytes(packet('T', 5, t0, 0, 0));
		assertTrue(new ArmadilloDatFileConverter().canConvert(ConverterTestSupport.write(dir, "long.dat", bytes.toByteArray())));
	}

	/** A packet: sync, length, type, ID, time, temperature, then the vehicles for 'V' (offset, speed, length each) or the volts for 'T'. */
	static byte[] packet(char type, int id, long secs, int tenthsC, int... rest) {
		// Layout: sync byte 0xAA, a length byte filled in at the end, the type, a 2-byte ID,
		// 4-byte seconds and 2-byte tenths of a degree, then either 2-byte volts or a count byte
		// followed by triples of 2-byte offset, 1-byte speed and 2-byte length.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0xAA);
		b.write(0);
		b.write(type);
		le(b, id, 2);
		le(b, secs, 4);
		le(b, tenthsC, 2);
		if (type == 'T') le(b, rest[0], 2);
		else {
			// rest holds three values per vehicle, so rest.length / 3 is the vehicle count.
			b.write(rest.length / 3);
			for (int i = 0; i < rest.length; i += 3) {
				le(b, rest[i], 2);
				b.write(rest[i + 1]);
				le(b, rest[i + 2], 2);
			}
		}
		byte[] result = b.toByteArray();
		// The length counts the whole packet including the sync and length bytes; the cast keeps
		// only the low 8 bits.
		result[1] = (byte) result.length;
		return result;
	}

	/**
	 * Writes the n low-order bytes of value, least significant first, so le(b, 258, 2) writes 2
	 * then 1.
	 */
	static void le(ByteArrayOutputStream b, long value, int n) {
		for (int i = 0; i < n; i++) b.write((int) (value >> (8 * i)));
	}

	@Test
	void convertsTetryonCsvPlainAndZipped() throws Exception {
		File in = ConverterTestSupport.write(dir, "raw.csv", TETRYON);
		assertTrue(new TetryonCSVConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new TetryonCSVConverter(), in, dir);

		// The last vehicle passes at 09:20, and the end is rounded up to 10:00.
		assertEquals("2019-05-01T08:00:00.000 2019-05-01T10:00:00.000", time(data.header.S.SR.getStartTime()) + " " + time(data.header.S.SR.getEndTime()));
		// Channels follow lanes, and each channel's label at index ID − 1 combines the lane and
		// its direction.
		assertEquals(List.of("1 1 Lane 1 N", "2 2 Lane 2 S"), data.header.getAllChannels().stream()
				.map(c -> c.getChannelID() + " " + c.to1.lane.getCode() + " " + data.header.S.SL.labels.get(c.getChannelID() - 1).value).toList());
		// Lengths are read in centimetres (450 gives 4.5 m), and VehicleNo becomes the id.
		assertEquals(List.of("1 1 4.5 1 56.0", "2 2 12.5 2 61.0", "1 3 3.8 1 48.0"),
				data.observations().stream().map(HoustonRadarConvertersTest::tetryon).toList());

		File sub = new File(dir, "zip");
		sub.mkdir();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("raw.csv"));
			zip.write(TETRYON.getBytes(StandardCharsets.ISO_8859_1));
		}
		// The zip name follows the Data_date_time pattern, while the output is named after
		// LocationNo 1234.
		File zipped = ConverterTestSupport.write(sub, "Data_20190501_0800.zip", bytes.toByteArray());
		assertTrue(new TetryonCSVConverter().canConvert(zipped));
		File prn = ConverterTestSupport.convertToFile(new TetryonCSVConverter(), zipped, sub);
		assertEquals("1234_20190501_0800.prn", prn.getName());
		// After conversion only the .prn and the zip remain in the directory, so nothing extracted
		// is left behind.
		assertEquals(List.of(prn.getName(), "Data_20190501_0800.zip"), List.of(sub.list()).stream().sorted().toList());
		assertEquals(3, ConverterTestSupport.read(prn).numberOfObservations());
	}

	@Test
	void tetryonRulesNameHeaderLineAndSpeedJitter() throws Exception {
		TetryonCSVConverter conv = new TetryonCSVConverter();
		// A zip whose name does not follow the Data_date_time pattern is refused.
		assertFalse(conv.canConvert("data_2019.zip", new byte[8]));
		// The header and one record without the title line are refused.
		assertFalse(conv.canConvert("raw.csv", List.of(TETRYON.split("\n")).subList(1, 3)));

		File in = ConverterTestSupport.write(dir, "raw.csv", TETRYON);
		TetryonCSVConverter.TetryonCSVConverterOptions opts = (TetryonCSVConverter.TetryonCSVConverterOptions) conv.createOptions();
		opts.setUseSpeedAntiAliasing(true);
		// With 4 m as the longest car, 4.5 m and 12.5 m become class 2 and 3.8 m class 1.
		opts.maxCarLengthMeters = 4;
		RawTrafficData data = ConverterTestSupport.convert(conv, in, dir, opts);
		assertEquals(List.of(2, 2, 1), data.observations().stream().map(v -> v.otherClassifications.vclassType[0]).toList());
		// With anti-aliasing on, speeds may move up to 3 km/h from the measured 56, and the first
		// change-log entry records a radius of 2.5.
		assertTrue(Math.abs(data.observations().get(0).speedKph - 56) <= 3);
		assertEquals("radius 2.5", data.header.F.FX.changes.get(0).comment);
	}

	static String tetryon(VehicleRec v) {
		// Formats channel, id, length, class and speed, matching the expected strings in
		// convertsTetryonCsvPlainAndZipped.
		return v.getChannel() + " " + v.id + " " + v.lengthMeters + " " + v.otherClassifications.vclassType[0] + " " + v.speedKph;
	}

	static String time(long t) {
		return RawFmtUtils.ISO8601_MSECS_format(t);
	}
}
