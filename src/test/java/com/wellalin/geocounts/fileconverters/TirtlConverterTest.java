/*
 * Checks the TIRTL converters and the Hare JSON one. CSV rows of lane, speed, class, plate and
 * station become vehicles with hourly tallies per lane, and compressed inputs are expanded first.
 * Hour files of one day are merged, and decoder-config options move negative speeds, drop classes
 * and shift times. Site and date come from the file name, so names without them are refused or
 * fail.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TimeZoneMeaning;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TirtlConverterTest {
	@TempDir
	File dir;

	/**
	 * Three vehicles: lane 1 at 07:10 and 08:05, and lane 2 at 07:40 with a negative speed, class
	 * 3 and no plate. UTCOffset 600 is in minutes.
	 */
	static final String CSV = "Time,UTCOffset,Lane,Speed,Class,Axles,Length,Wheelbase,Plate,Station\n"
			+ "2024-03-05 07:10:02.5,600,1,61.5,1,2,4.5,2.7,ABC123,Main Rd\n"
			+ "2024-03-05 07:40:00,600,2,-55,3,3,9.8,6.1,,Main Rd\n"
			+ "2024-03-05 08:05:00,600,1,70,1,2,4.4,2.6,XYZ9,Main Rd\n";

	/**
	 * The same kind of data as JSON lines. The second vehicle has no plate and a negative speed,
	 * and 22:30 plus 600 minutes passes midnight.
	 */
	static final String HARE = "{\"site\":\"H7\",\"time\":\"2024-03-05 22:30:00\",\"utcoffset\":600,\"lane\":1,\"speed\":50,\"class\":1,\"axles\":2,\"length\":4.2,\"wheelbase\":2.6,\"plate\":\"ABC123\"}\n"
			+ "{\"site\":\"H7\",\"time\":\"2024-03-05 22:45:00\",\"utcoffset\":600,\"lane\":2,\"speed\":-48,\"class\":2,\"axles\":2,\"length\":5.1,\"wheelbase\":3.0}\n"
			+ "{\"site\":\"H7\",\"time\":\"2024-03-05 23:05:00\",\"utcoffset\":600,\"lane\":1,\"speed\":52,\"class\":1,\"axles\":2,\"length\":4.0,\"wheelbase\":2.5,\"plate\":\"QQ1\"}\n";

	@Test
	void convertsCsvWithTwoLanes() throws Exception {
		File in = ConverterTestSupport.write(dir, "S12_20240305.csv", CSV);
		assertTrue(new TirtlConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new TirtlConverter(), in, dir);

		// S12 is the file name's prefix.
		assertEquals("S12", data.header.S.SI.getValue());
		assertEquals(List.of(1, 2), data.header.getAllChannels().stream().map(c -> c.getChannelID()).toList());
		assertEquals(600, data.header.S.SZ.minutes);
		assertEquals(TimeZoneMeaning.local, data.header.S.SZ.meaning);
		assertEquals("Main Rd", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertTrue(data.header.VV.hasField(VehicleFieldsEnum.wbase) && data.header.VV.hasField(VehicleFieldsEnum.idtag));
		// Hours 07 and 08 (UTC, unshifted) for both lanes.
		assertEquals(4, data.numberOfTallies());
		int[] totals = data.tallies().stream().mapToInt(t -> t.trafficmonitoring.totalMotorized).toArray();
		// The order is hour, then lane. Hour 07 has one vehicle on each lane, hour 08 lane 1 has
		// the 08:05 vehicle, and hour 08 lane 2 has none.
		assertArrayEquals(new int[] { 1, 1, 1, 0 }, totals);
		// Tally 1 (hour 07, lane 2) holds the class-3 vehicle.
		assertEquals(1, data.tallies().get(1).countsVehType.get(3));
		// The recorded range covers whole hours, from 07:00 to the end of hour 08.
		assertEquals("2024-03-05T07:00:00.000 2024-03-05T09:00:00.000", time(data.header.S.SR.getStartTime()) + " " + time(data.header.S.SR.getEndTime()));
		VehicleRec v1 = data.observations().get(0), v2 = data.observations().get(1), v3 = data.observations().get(2);
		assertEquals("2024-03-05T07:10:02.500", time(v1.getTime()));
		assertEquals(2.7, v1.wheelbaseMeters);
		assertEquals("ABC123", v1.idtag);
		// The negative speed -55 is stored as 55 on lane 2 by default.
		assertEquals(55, v2.speedKph);
		// An empty plate cell gives a null tag.
		assertNull(v2.idtag);
		assertEquals("XYZ9", v3.idtag);
	}

	@Test
	void convertsGzBz2AndZipAlike() throws Exception {
		byte[] csv = CSV.getBytes(StandardCharsets.UTF_8);
		for (String ext : new String[] { "csv.gz", "csv.bz2", "csv.zip" }) {
			// A fresh subdirectory per format keeps each round's file count to its own input and
			// output.
			File sub = new File(dir, ext);
			sub.mkdir();
			File in = ConverterTestSupport.write(sub, "S12_20240305." + ext, compress(ext, csv));
			assertTrue(new TirtlCompressedConverter().canConvert(in), ext);
			RawTrafficData data = ConverterTestSupport.convert(new TirtlCompressedConverter(), in, sub);
			assertEquals(3, data.numberOfObservations(), ext);
			assertEquals(61.5, data.observations().get(0).speedKph, ext);
			// The expanded copy is deleted again.
			assertEquals(2, sub.list().length, ext);
		}
	}

	@Test
	void realtimeFileLoadsEveryHourOfItsDay() throws Exception {
		String[] lines = CSV.split("\n");
		// Hour 07 holds the first two vehicles and hour 08 the third; the 20240306 file belongs to
		// another day.
		ConverterTestSupport.write(dir, "S12_20240305_07.csv", lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n");
		File in8 = ConverterTestSupport.write(dir, "S12_20240305_08.csv", lines[0] + "\n" + lines[3] + "\n");
		ConverterTestSupport.write(dir, "S12_20240306_08.csv", lines[0] + "\n" + lines[3] + "\n");
		File out = new File(dir, "out");
		out.mkdir();
		// Converting only the 08 file gives all three vehicles of 2024-03-05 and none from the
		// 03-06 file. The output goes to out, apart from the hour files.
		RawTrafficData data = ConverterTestSupport.convert(new TirtlConverter(), in8, out);
		assertEquals(3, data.numberOfObservations());
	}

	@Test
	void refusesUnknownColumnsAndBadNames() throws Exception {
		TirtlConverter csv = new TirtlConverter();
		// One unknown column is accepted and two are not; a header with no Lane column is refused.
		assertFalse(csv.canConvert("S12_20240305.csv", List.of("Time,Foo,Bar,Lane")));
		assertTrue(csv.canConvert("S12_20240305.csv", List.of("Time,Foo,Lane")));
		assertFalse(csv.canConvert("S12_20240305.csv", List.of("Time,UTCOffset")));

		// The name has no underscore-separated date, so it is refused.
		File badName = ConverterTestSupport.write(dir, "S12-2024.csv.gz", compress("csv.gz", CSV.getBytes(StandardCharsets.UTF_8)));
		assertFalse(new TirtlCompressedConverter().canConvert(badName));
		File badCsv = ConverterTestSupport.write(dir, "tirtl.csv", CSV);
		// The content is fine, but the name has no site or date, so conversion throws.
		assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new TirtlConverter(), badCsv, dir));
	}

	@Test
	void nativeOptionsMoveOppositeTrafficAndRemoveClasses() throws Exception {
		File in = ConverterTestSupport.write(dir, "S12_20240305.csv", CSV);
		TirtlConverter conv = new TirtlConverter();
		GeoCountsRawFileConverterOptions opts = conv.createOptions();
		opts.setDecoderConfig("negspeedtochannel=true removeclasses=1 addtimezone=true");
		RawTrafficData data = ConverterTestSupport.convert(conv, in, dir, opts);

		// Negative speeds move to channel 52.
		assertEquals(List.of(1, 52), data.header.getAllChannels().stream().map(c -> c.getChannelID()).toList());
		assertFalse(data.header.S.SZ.isSet);
		// removeclasses=1 drops both class-1 vehicles and leaves the lane-2 truck. addtimezone
		// shifts its 07:40 by 600 minutes to 17:40 and leaves the zone unset.
		assertEquals(1, data.numberOfObservations());
		assertEquals("2024-03-05T17:40:00.000", time(data.observations().get(0).getTime()));
		assertEquals(1, data.tallies().stream().mapToInt(t -> t.trafficmonitoring.totalMotorized).sum());
		// The single vehicle is also the only speed count.
		assertEquals(1, data.tallies().stream().flatMapToInt(t -> java.util.Arrays.stream(t.countsSpeed)).sum());
	}

	@Test
	void convertsCompressedHareJsonHashingPlatesUnlessAsked() throws Exception {
		File in = ConverterTestSupport.write(dir, "H7_20240305.json.gz", compress("json.gz", HARE.getBytes(StandardCharsets.UTF_8)));
		assertTrue(new HareCompressedConverter().canConvert(in));
		// The TIRTL compressed converter refuses .json.gz.
		assertFalse(new TirtlCompressedConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new HareCompressedConverter(), in, dir);

		assertEquals("H7", data.header.S.SI.getValue());
		// For Hare, negative speeds move to 52 without being asked, and times are shifted: 22:30 +
		// 600 min is 08:30 the next day.
		assertEquals(List.of(1, 52), data.header.getAllChannels().stream().map(c -> c.getChannelID()).toList());
		assertEquals("2024-03-06T08:30:00.000", time(data.observations().get(0).getTime()));
		// A plate becomes 64 lower-case hex digits, and a missing one stays null.
		assertTrue(data.observations().get(0).idtag.matches("[0-9a-f]{64}"));
		assertNull(data.observations().get(1).idtag);
		VehicleTallyRec first = data.tallies().get(0);
		assertEquals(1, first.trafficmonitoring.totalMotorized);
		// Hours 08 and 09 of 03-06 for channels 1 and 52 give four tallies.
		assertEquals(4, data.numberOfTallies());

		GeoCountsRawFileConverterOptions opts = new GeoCountsRawFileConverterOptions();
		// With hashnp=false, the plates are kept as written.
		opts.setDecoderConfig("hashnp=false");
		File out = new File(dir, "plain");
		out.mkdir();
		data = ConverterTestSupport.convert(new HareCompressedConverter(), in, out, opts);
		assertEquals(Arrays.asList("ABC123", null, "QQ1"), data.observations().stream().map(v -> v.idtag).toList());
	}

	static String time(long t) {
		return geocounts.traffic.formats.RawFmtUtils.ISO8601_MSECS_format(t);
	}

	/**
	 * Compresses bytes as the name's suffix says: gzip, bzip2, or otherwise a zip with a single
	 * entry named data.
	 */
	static byte[] compress(String ext, byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out;
		if (ext.endsWith("gz")) {
			out = new GZIPOutputStream(bytes);
		} else if (ext.endsWith("bz2")) {
			out = new BZip2CompressorOutputStream(bytes);
		} else {
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry("data"));
			out = zip;
		}
		out.write(data);
		// Closing finishes the stream and writes the gzip or bzip2 trailer, or the zip's entry and
		// directory, so the bytes are complete only after it.
		out.close();
		return bytes.toByteArray();
	}
}
