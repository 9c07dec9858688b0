/*
 * Builds PEEK files in memory and converts each through ConverterTestSupport: a binary BIN tally
 * file, a binary PVR vehicle file and a PRN text file. Each test compares the decoded site
 * details, channel directions, bin layouts, tallies and vehicles. header() writes the fixed-size
 * little-endian header shared by both binary tests, which then append their own records, and
 * bytes() trims the buffer to what was written. The last test alters single header bytes, the
 * extension and text lines to check what detection and conversion refuse.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PEEKConverterTest {
	@TempDir
	File dir;

	/** A TDP daily data file header: 2 lanes (N, S) from 2024-03-05 10:00, studies as {type, bins, width, first}. */
	static ByteBuffer header(int records, int interval, int units, int[]... studies) {
		// Every short and int below must be read back little-endian. 4096 bytes leaves room for
		// the header and any records a test appends.
		ByteBuffer bb = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		bb.put((byte) 0).putShort((short) records).put(new byte[] { 0, 10, 5, 3, 24 });
		// The version short 231 is what surfaces as counter version "2.31".
		bb.put((byte) 2).put((byte) interval).put((byte) studies.length).put((byte) units).putShort((short) 231);
		// The latitude is stored as an int of millionths, so -37_810_000 reads back as -37.81.
		bb.putInt(-37_810_000).putInt(144_960_000);
		bb.put(new byte[] { 1, 5, 0, 0, 0, 0, 0, 0 }).put(new byte[] { 3, 4, 0, 0, 0, 0, 0, 0 });
		text(bb, "PK0042", 12);
		text(bb, "ESN777", 12);
		text(bb, "AXLE5", 16);
		text(bb, "Springfield", 20);
		text(bb, "Shire", 20);
		text(bb, "Main Rd north of Oak St", 40);
		// An empty string gives 40 zero bytes.
		text(bb, "", 40);
		// Each study adds four bytes, in the order given by the comment above.
		for (int[] s : studies)
			for (int v : s) bb.put((byte) v);
		return bb;
	}

	/**
	 * Arrays.copyOf pads the ASCII bytes with zeros up to length, or cuts a longer string to it,
	 * so every field keeps its fixed width.
	 */
	static ByteBuffer text(ByteBuffer bb, String s, int length) {
		bb.put(Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), length));
		return bb;
	}

	static byte[] bytes(ByteBuffer bb) {
		// Only the bytes up to the current position are kept, dropping the unused rest of the
		// 4096-byte buffer.
		return Arrays.copyOf(bb.array(), bb.position());
	}

	@Test
	void convertsBinWithTwoLanesOfTallies() throws Exception {
		// Volume, axles and 3 speed bins 20 kph wide from 40; intervals 10:00, 10:15 and 10:30.
		ByteBuffer bb = header(3, 15, 0, new int[] { 0, 1, 0, 0 }, new int[] { 1, 1, 0, 0 }, new int[] { 2, 3, 20, 40 });
		// Each interval holds 10 shorts, lane 1 then lane 2, each giving volume, axles and three
		// speed bins. For 10:00, lane 1 is 5,10,1,3,1 and lane 2 is 4,9,0,4,0.
		int[][] lanes = { { 5, 10, 1, 3, 1, 4, 9, 0, 4, 0 }, { 2, 4, 0, 2, 0, 3, 7, 1, 1, 1 }, { 1, 2, 0, 1, 0, 0, 0, 0, 0, 0 } };
		for (int[] interval : lanes)
			for (int v : interval) bb.putShort((short) v);
		File in = ConverterTestSupport.write(dir, "site.bin", bytes(bb));
		assertTrue(new PEEKBINConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new PEEKBINConverter(), in, dir);

		assertEquals("PK0042", data.header.S.SI.getValue());
		assertEquals(List.of("ESN777"), data.header.S.SN.values);
		assertEquals("2.31", ConverterTestSupport.equipment(data, EquipmentStationElementField.counterversion));
		assertEquals("Main Rd north of Oak St", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals("Springfield", ConverterTestSupport.label(data, StationLabelElementField.urbanareaname));
		assertEquals(-37.81, data.header.S.SG.point.lat);
		assertEquals(ChannelDirEnum.n, data.header.S.getChannel(1).to1.getDir());
		assertEquals(ChannelDirEnum.s, data.header.S.getChannel(2).to1.getDir());
		assertEquals(3, data.header.T.TS.numberOfBins);
		assertEquals(40.0, data.header.T.TS.firstKph);
		assertTrue(data.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.axles));
		// Two lanes by three quarters; the empty last quarter of the hour is stripped.
		assertEquals(6, data.numberOfTallies());
		// Tallies come channel first: lane 1's volumes 5, 2, 1 over the three intervals, then lane
		// 2's 4, 3, 0.
		assertArrayEquals(new int[] { 5, 2, 1, 4, 3, 0 }, data.tallies().stream().mapToInt(t -> t.trafficmonitoring.totalMotorized).toArray());
		// Tally 3 is lane 2 at 10:00, whose axle count is 9.
		assertEquals(9, data.tallies().get(3).trafficmonitoring.totalAxles);
		// Tally 4 is lane 2 at 10:15, whose speed bins are 1, 1, 1.
		assertArrayEquals(new int[] { 1, 1, 1 }, data.tallies().get(4).countsSpeed);
		// Tally 5 is lane 2 at 10:30, the third interval, so its period is 3. It is kept even
		// though its volume is 0.
		assertEquals(3, data.tallies().get(5).period);
	}

	@Test
	void convertsPvrVehiclesInTheFileUnits() throws Exception {
		// Units 1 gives miles per hour, feet and pounds, which the converter turns into the metric
		// values checked below. No studies are written for a vehicle file.
		ByteBuffer bb = header(2, 0, 1);
		// Vehicle 7 at 10:00:01.50 in lane 2, class 3, 50.0 mph, 30.00 ft, two axles 2000/3000 lb 15.00 ft apart, status 4.
		bb.putInt(7).putInt(150).put((byte) 2).put((byte) 3).putShort((short) 500).putShort((short) 3000).put((byte) 2).put((byte) 4);
		// Axle masses come first, one per axle, followed by one spacing for the gap between them.
		bb.putShort((short) 200).putShort((short) 300).putShort((short) 1500);
		// The second vehicle declares zero axles, so no axle fields follow it.
		bb.putInt(8).putInt(6000).put((byte) 1).put((byte) 1).putShort((short) 300).putShort((short) 1500).put((byte) 0).put((byte) 0);
		File in = ConverterTestSupport.write(dir, "site.PVR", bytes(bb));
		assertTrue(new PEEKPVRConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new PEEKPVRConverter(), in, dir);

		assertEquals(2, data.numberOfObservations());
		VehicleRec v = data.observations().get(0);
		assertEquals(2, v.getChannel());
		assertEquals(7, v.id);
		assertEquals(3, v.otherClassifications.vclassType[0]);
		// 500 stands for 50.0 mph, and 50 × 1.609344 gives 80.4672 kph.
		assertEquals(80.4672, v.speedKph, 1e-9);
		// 30.00 ft × 0.3048 gives 9.144 m.
		assertEquals(9.144, v.lengthMeters, 1e-9);
		assertEquals(4, v.qc);
		assertEquals(2, v.axles.size());
		// 2000 lb × 0.45359237 gives 907.18474 kg.
		assertEquals(907.18474, v.axles.get(0).amassKg, 1e-6);
		assertEquals(4.572, v.axles.get(1).aspaceMeters, 1e-9);
		assertEquals("2024-03-05T10:00:01.500", RawFmtUtils.ISO8601_MSECS_format(v.getTime()));
		// Times are in hundredths of a second: 6000 − 150 = 5850 hundredths, or 58,500 ms.
		assertEquals(58_500, data.observations().get(1).getTime() - v.getTime());
		assertEquals(0, data.numberOfTallies());
	}

	/**
	 * The first line carries the station ID, start time and description, the second the file's own
	 * settings, and the line starting with an apostrophe the column names. Each data line gives
	 * time, lane, volume and three class counts.
	 */
	static final String PRN = "PK0099       2024-03-05 23:30  15 2 ESN555       Oak Street east of Main Road, both directions\n"
			+ "dirs=37 units=kph fw=1.5 studies=V,C3\n"
			+ "'Time  Ln  Veh  C1 C2 C3\n"
			+ "23:30 1   4   3   1   0\n23:30 2   2   2   0   0\n"
			+ "23:45 1   3   1   1   1\n23:45 2   1   0   1   0\n"
			+ "00:00 1   2   2   0   0\n00:00 2   0   0   0   0\n"
			+ "00:15 1   1   0   0   1\n00:15 2   5   4   1   0\n";

	@Test
	void convertsPrnTextWithDecoderConfigAndRemovedChannel() throws Exception {
		File in = ConverterTestSupport.write(dir, "site.prn", PRN);
		PEEKPRNConverter converter = new PEEKPRNConverter();
		assertTrue(converter.canConvert(in));
		GeoCountsRawFileConverterOptions options = converter.createOptions();
		// The configuration replaces the file's lane directions; channel 2 is dropped.
		options.setDecoderConfig("dirs=15 classtree=AXLE3 removechannels=2");
		RawTrafficData data = ConverterTestSupport.convert(converter, in, dir, options);

		assertEquals("PK0099", data.header.S.SI.getValue());
		// Only channel 1 survives removechannels=2.
		assertEquals(List.of(1), data.header.getAllChannels().stream().map(c -> c.getChannelID()).toList());
		// The direction comes from dirs=15 in the configuration, not from dirs=37 in the file.
		assertEquals(ChannelDirEnum.n, data.header.S.getChannel(1).to1.getDir());
		assertEquals("AXLE3", data.header.T.TC.name);
		assertEquals(3, data.header.T.TC.numberOfClasses);
		// Four quarters counted on channel 1; 00:00 and 00:15 fall on the next day.
		assertEquals(4, data.numberOfTallies());
		assertTrue(data.tallies().stream().allMatch(t -> t.getChannel() == 1));
		assertArrayEquals(new int[] { 4, 3, 2, 1 }, data.tallies().stream().mapToInt(t -> t.trafficmonitoring.totalMotorized).toArray());
		// Times that step back from 23:45 to 00:00 are taken as the next day, so the last quarter
		// lands on 2024-03-06.
		assertEquals("2024-03-06T00:15:00.000", RawFmtUtils.ISO8601_MSECS_format(data.tallies().get(3).getTimeActualStart()));
		// Tally 1 is 23:45 on lane 1, whose class counts are 1, 1, 1.
		assertArrayEquals(new int[] { 1, 1, 1 }, data.tallies().get(1).countsVehType.toArray());
	}

	@Test
	void refusesWhatTheSignaturesAndLayoutsDoNotFit() throws Exception {
		// One study and no interval records, though the header claims 3.
		byte[] bin = bytes(header(3, 15, 0, new int[] { 0, 1, 0, 0 }));
		// The same bytes are refused under a .dat name, so the extension is part of detection.
		assertFalse(new PEEKBINConverter().canConvert(ConverterTestSupport.write(dir, "site.dat", bin)));
		byte[] badMonth = bin.clone();
		// Index 6 carries the start month, and 13 is no month.
		badMonth[6] = 13;
		assertFalse(new PEEKBINConverter().canConvert(ConverterTestSupport.write(dir, "month.bin", badMonth)));
		byte[] in1970 = bin.clone();
		// Index 7 carries the two-digit start year, and 70 is refused.
		in1970[7] = 70;
		assertFalse(new PEEKBINConverter().canConvert(ConverterTestSupport.write(dir, "y1970.bin", in1970)));
		// Without the leading apostrophe the column line no longer marks the file as PRN.
		assertFalse(new PEEKPRNConverter().canConvert(ConverterTestSupport.write(dir, "plain.prn", PRN.replace("'Time", "Time"))));

		// The header promises three intervals that the file does not hold.
		ConverterException e = assertThrows(ConverterException.class,
				() -> ConverterTestSupport.convert(new PEEKBINConverter(), ConverterTestSupport.write(dir, "short.bin", bin), dir));
		assertTrue(e.getMessage().contains("shorter than its 3 intervals"), e.getMessage());
		e = assertThrows(ConverterException.class,
				() -> ConverterTestSupport.convert(new PEEKPRNConverter(), ConverterTestSupport.write(dir, "lane.prn", PRN.replace("00:15 2", "00:15 3")), dir));
		assertTrue(e.getMessage().contains("Line 11 does not match"), e.getMessage());
	}
}
