/*
 * Checks the SCATS converter on its two inputs: a binary VS day file built in memory, and a text
 * event log whose volume lines are summed into quarter-hour tallies per site and detector. Both
 * inputs are recognised by file name as well as content. Each site's data comes out as a .prn
 * inside a zip named after the input.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCATSConverterTest {
	@TempDir
	File dir;

	/** A VS day file of 2024-03-01: per period, site 101 with detectors 1 and 2 (volumes 10+p and 20+p). */
	static byte[] vsFile(int periods) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header holds the two letters, the year as a big-endian short, then month and day
		// bytes.
		out.writeBytes("VS");
		out.writeShort(2024);
		out.writeByte(3);
		out.writeByte(1);
		// Every period repeats the same block for site 101, and only the volumes change with p, so
		// period p gives 10+p on detector 1 and 20+p on detector 2.
		for (int p = 0; p < periods; p++) {
			out.writeShort(1);
			out.writeShort(101);
			out.writeByte(2);
			out.writeByte(1);
			out.writeShort(10 + p);
			out.writeByte(2);
			out.writeShort(20 + p);
		}
		return bytes.toByteArray();
	}

	static String t(long time) {
		return RawFmtUtils.ISO8601_MSECS_format(time);
	}

	@Test
	void convertsEachPeriodOfTheVSFileToQuarterHourTallies() throws Exception {
		File in = ConverterTestSupport.write(dir, "SYD_20240301.VS", vsFile(5));
		SCATSConverter converter = new SCATSConverter();
		assertTrue(converter.canConvert(in));
		File zip = ConverterTestSupport.convertToFile(converter, in, dir);
		assertEquals("SYD_20240301.VS.zip", zip.getName());
		List<File> prns = ConverterTestSupport.unzip(zip, dir);
		assertEquals(List.of("101_20240301_0000.prn"), prns.stream().map(File::getName).toList());
		RawTrafficData data = ConverterTestSupport.read(prns.get(0));
		assertEquals("101", data.header.S.SI.getValue());
		assertEquals(15, data.header.T.TD.minutes);
		assertEquals(2, data.header.getNumberOfChannels());
		// Five periods of two detectors give ten tallies, in period-then-detector order.
		assertEquals(10, data.numberOfTallies());
		VehicleTallyRec last = data.tallies().get(9);
		// Period 4 is the first quarter of the next hour.
		assertEquals(2, last.getChannel());
		assertEquals("2024-03-01T01:00:00.000", t(last.getTimeActualStart()));
		// Detector 2 in period 4 carries 20+4 = 24.
		assertEquals(24, last.trafficmonitoring.totalMotorized);
		// Index 6 is period 3, detector 1: 10+3 = 13.
		assertEquals(13, data.tallies().get(6).trafficmonitoring.totalMotorized);
	}

	@Test
	void sumsEventLogVolumesPerSiteDetectorAndQuarterHour() throws Exception {
		// The AL line carries no volumes and adds nothing. At site 101, detector 1 sums 5+3 = 8 in
		// the 07:00 quarter and detector 2 has 7. The 07:15:00 line opens a new quarter with 4, so
		// there are three tallies.
		File in = ConverterTestSupport.write(dir, "EVL_20240301.log", "07:01:00,101,VO,1=5,2=7\n07:09:30,101,AL,detector 3 failed\n"
				+ "07:14:59,101,VO,1=3\n07:15:00,101,VO,1=4\n07:02:00,202,VO,3=9\n");
		SCATSConverter converter = new SCATSConverter();
		assertTrue(converter.canConvert(in));
		File zip = ConverterTestSupport.convertToFile(converter, in, dir);
		List<File> prns = ConverterTestSupport.unzip(zip, dir);
		// Each site's file begins at the hour of its first line, 07:00; the lines hold only times,
		// so the date comes from the file name.
		assertEquals(List.of("101_20240301_0700.prn", "202_20240301_0700.prn"), prns.stream().map(File::getName).sorted().toList());
		RawTrafficData site101 = ConverterTestSupport.read(new File(dir, "101_20240301_0700.prn"));
		assertEquals(3, site101.numberOfTallies());
		VehicleTallyRec first = site101.tallies().get(0);
		assertEquals(1, first.getChannel());
		assertEquals(8, first.trafficmonitoring.totalMotorized);
		// 07:14:59 still falls in the first quarter, while 07:15:00 is period 2.
		assertEquals(2, site101.tallies().get(2).period);
		assertEquals(4, site101.tallies().get(2).trafficmonitoring.totalMotorized);
	}

	@Test
	void refusesOtherFileNames() throws Exception {
		// A .vsx name is refused even with valid VS bytes, and convert then returns null instead
		// of writing anything.
		File in = ConverterTestSupport.write(dir, "SYD_20240301.vsx", vsFile(1));
		SCATSConverter converter = new SCATSConverter();
		assertFalse(converter.canConvert(in));
		assertNull(ConverterTestSupport.ready(converter).convert(in, dir, converter.createOptions(), null));
		// An empty log whose name has a lower-case prefix and a seven-digit date is refused too.
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "evl_2024031.log", "")));
	}
}
