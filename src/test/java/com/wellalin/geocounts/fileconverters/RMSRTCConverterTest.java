/*
 * Checks the Trafficorder binary reader. rtcFile builds a little-endian file with a fixed header
 * and 16-bit data words starting at offset 128. Each test varies the recording mode to see how the
 * words are split into 15 minute brackets. In mode 3 each word is one vehicle and 0xFFFF closes a
 * bracket, in mode 0 each word is a bracket volume, and in mode 1 each bracket is a run of class
 * counts.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RMSRTCConverterTest {
	@TempDir
	File dir;

	/** A Trafficorder file of unit 7, station ST42, from 2024-03-01 07:00, heading east, in 15 minute brackets. */
	static byte[] rtcFile(int year, int mode, int... words) {
		// 128 header bytes plus two bytes per data word.
		ByteBuffer bb = ByteBuffer.allocate(128 + 2 * words.length).order(ByteOrder.LITTLE_ENDIAN);
		// The station name is padded with NUL bytes to eight bytes.
		bb.putShort((short) 7).put("ST42\0\0\0\0".getBytes()).putShort((short) year);
		bb.put((byte) 3).put((byte) 1).put((byte) 7).put((byte) 0).put((byte) mode).put((byte) 3).put((byte) 15);
		// Jumping to 128 leaves the rest of the header zero, and data words always start there.
		bb.position(128);
		for (int w : words) bb.putShort((short) w);
		return bb.array();
	}

	/** A vehicle word: class in the high byte, speed in km/h in the low byte. */
	static int veh(int kph, int vclass) {
		// The class is shifted into the high byte, so veh(72, 3) gives 3 × 256 + 72 = 840.
		return vclass << 8 | kph;
	}

	@Test
	void convertsSpeedClassBracketsToTalliesAndVehicles() throws Exception {
		// Mode 3 (speed and class): three vehicles, an empty bracket, one vehicle.
		File in = ConverterTestSupport.write(dir, "st42.rtc", rtcFile(2024, 3, veh(54, 1), veh(72, 3), veh(125, 2), 0xFFFF, 0xFFFF, veh(30, 1), 0xFFFF));
		// The sample holds three brackets: 07:00 with 54, 72 and 125 kph, 07:15 empty, and 07:30
		// with 30 kph.
		RMSRTCConverter converter = new RMSRTCConverter();
		assertTrue(converter.canConvert(in));
		File out = ConverterTestSupport.convertToFile(converter, in, dir);
		assertEquals("ST42_20240301_0700.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals("7", data.header.S.SN.values.get(0));
		assertEquals("e", data.header.S.getChannel(1).to1.getDir().name());
		assertEquals("10kph", data.header.T.TS.name);
		assertEquals(15, data.header.T.TS.numberOfBins);
		assertEquals(15, data.header.T.TD.minutes);
		assertEquals(3, data.numberOfTallies());
		VehicleTallyRec first = data.tallies().get(0);
		assertEquals(3, first.trafficmonitoring.totalMotorized);
		// Classes 1, 3 and 2 each appear once, so indexes 1 to 3 hold 1 and index 0 holds 0.
		assertArrayEquals(new int[] { 0, 1, 1, 1 }, java.util.Arrays.copyOf(first.countsVehType.toArray(), 4));
		// (54 + 72 + 125) / 3 = 83.67 kph.
		assertEquals(83.67, first.trafficmonitoring.avgSpeedKph, 0.01);
		// With 10 kph bins, 54 falls in bin 5 and 125 in bin 12.
		assertEquals(1, first.countsSpeed[5]);
		assertEquals(1, first.countsSpeed[12]);
		assertEquals("2024-03-01T07:30:00.000", RawFmtUtils.ISO8601_MSECS_format(data.tallies().get(2).getTime()));
		assertEquals(0, data.tallies().get(1).trafficmonitoring.totalMotorized);
		// With no vehicles the average is NaN, not 0.
		assertEquals(Double.NaN, data.tallies().get(1).trafficmonitoring.avgSpeedKph);
		// The empty bracket adds no vehicles, so 3 + 1 observations.
		assertEquals(4, data.numberOfObservations());
		VehicleRec third = data.observations().get(2);
		// The third vehicle of the 07:00 bracket is stamped two seconds after the bracket start.
		assertEquals("2024-03-01T07:00:02.000", RawFmtUtils.ISO8601_MSECS_format(third.getTime()));
		assertEquals(125, third.speedKph);
		assertEquals(2, third.otherClassifications.vclassType[0]);
	}

	@Test
	void readsVolumeAndClassBracketsOfCountingModes() throws Exception {
		// In mode 0 each word is one bracket's volume, so 12 and 30 give two tallies and no
		// vehicles.
		RawTrafficData volume = ConverterTestSupport.convert(new RMSRTCConverter(), ConverterTestSupport.write(dir, "v.rtc", rtcFile(2024, 0, 12, 30)), dir);
		assertEquals(2, volume.numberOfTallies());
		assertEquals(30, volume.tallies().get(1).trafficmonitoring.totalMotorized);
		assertEquals(0, volume.numberOfObservations());

		// Twelve words per bracket, so index 12 + 1 is class 1 of the second bracket.
		int[] classes = new int[24];
		classes[0] = 5;
		classes[2] = 1;
		classes[12 + 1] = 4;
		RawTrafficData classified = ConverterTestSupport.convert(new RMSRTCConverter(), ConverterTestSupport.write(dir, "c.rtc", rtcFile(2024, 1, classes)), dir);
		assertEquals("austroads94", classified.header.T.TC.name);
		// The first bracket's total is the sum of its class counts, 5 + 1 = 6.
		assertEquals(6, classified.tallies().get(0).trafficmonitoring.totalMotorized);
		assertEquals(4, classified.tallies().get(1).countsVehType.get(1));
	}

	@Test
	void refusesFilesWhoseStartYearIsOutOfRange() throws Exception {
		RMSRTCConverter converter = new RMSRTCConverter();
		// 1990 is refused and 1991 accepted, which sets the lower end of the start-year range.
		// Plain text is refused too.
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "old.rtc", rtcFile(1990, 0, 1))));
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "text.rtc", "not a trafficorder file")));
		assertTrue(converter.canConvert(ConverterTestSupport.write(dir, "ok.rtc", rtcFile(1991, 0, 1))));
	}
}
