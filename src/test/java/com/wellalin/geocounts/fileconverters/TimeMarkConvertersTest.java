/*
 * Checks the TimeMark converters. Text exports with a Data File / Site Code header become vehicles
 * (PV) or tallies (volume and class tables), and the event dump becomes one observation per marked
 * column. The tests cover conversion from feet and miles per hour, the date-order option, and
 * which names and headers are accepted.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeMarkConvertersTest {
	@TempDir
	File dir;

	/**
	 * Shared header: the site code's slash becomes a dash in output names, and the 4 ft spacing is
	 * stored in metres.
	 */
	static final String HEAD = "Data File: SR140\nSite Code: 9999/3\nDescription: SR140 west of Main\nSensor Spacing: 4 ft\n";

	@Test
	void pvLogGivesVehiclesWithAxlesPerDirection() throws Exception {
		File in = ConverterTestSupport.write(dir, "SR140 PV.log", HEAD + "Date,Time,Dir,Speed,Class,Spacings\n"
				+ "19/04/2010,10:00:01.25,N,30,2,9.5\n19/04/2010,10:05:00,S,40,3,10,4\n");
		TimeMarkConverter c = new TimeMarkConverter();
		assertTrue(c.canConvert(in));
		File out = ConverterTestSupport.convertToFile(c, in, dir);
		// The name is site code 9999/3 with a dash, then the date and hour of the first vehicle.
		assertEquals("9999-3_20100419_1000.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(2, data.numberOfObservations());
		VehicleRec v = data.observations().get(1);
		assertEquals(2, v.getChannel());
		// 40 mph times 1.609344 is 64.37 km/h. The two spacings, 10 and 4 ft, give three axles,
		// and the first gap is 10 × 0.3048 = 3.048 m.
		assertEquals(64.37, v.speedKph, 0.01);
		assertEquals(3, v.naxles);
		assertEquals(3.048, v.axles.get(1).aspaceMeters, 1e-9);
		// S maps to channel 2 with direction s; the sensor spacing is 4 × 0.3048 = 1.2192 m.
		assertEquals("s", data.header.S.getChannel(2).to1.getDir().name());
		assertEquals("1.2192", data.header.S.SE.records.get(1).value.substring(0, 6));
		// Month index 3 is April, the 04 of the output name's date, and the time's .25 adds 1250
		// ms.
		assertEquals(RawFmtUtils.newGregorianCalendar(2010, 3, 19, 10).getTimeInMillis() + 1250, data.observations().get(0).getTime());
		// The same text under a .csv name converts alike.
		assertEquals(2, ConverterTestSupport.convert(c, ConverterTestSupport.write(dir, "SR140 PV.csv", Files.readString(in.toPath())), dir).numberOfObservations());
	}

	@Test
	void dateOrderFollowsTheFOption() throws Exception {
		File in = ConverterTestSupport.write(dir, "US PV.log", HEAD + "Date,Time,Dir,Speed,Class\n04/19/2010,10:00:00,N,30,2\n");
		TimeMarkConverter c = new TimeMarkConverter();
		GeoCountsRawFileConverterOptions o = c.createOptions();
		// MMDD reads 04/19 as April 19.
		o.setNative("F", "MMDD");
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir, o);
		assertEquals(RawFmtUtils.newGregorianCalendar(2010, 3, 19, 10).getTimeInMillis(), data.observations().get(0).getTime());
		// Day first by default, so month 19 does not exist.
		assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new TimeMarkConverter(), in, dir));
	}

	@Test
	void volumeAndClassExportsGiveTallies() throws Exception {
		File vol = ConverterTestSupport.write(dir, "SR140 Vol.csv", HEAD + "Date,Time,N,S\n19/04/2010,10:00,12,8\n19/04/2010,10:15,5,9\n");
		RawTrafficData v = ConverterTestSupport.convert(new TimeMarkConverter(), vol, dir);
		assertEquals(15, v.header.T.TD.minutes);
		// Two rows times the N and S columns give four tallies; index 3 is 10:15 S with 9, in
		// period 2. The 15-minute interval matches the row spacing.
		assertEquals(4, v.numberOfTallies());
		assertEquals(9, v.tallies().get(3).trafficmonitoring.totalMotorized);
		assertEquals(2, v.tallies().get(3).period);

		File cls = ConverterTestSupport.write(dir, "SR140 Cls.csv", HEAD + "Date,Time,Dir,Total,1,2,3\n19/04/2010,10:00,N,10,1,8,1\n"
				+ "19/04/2010,10:00,S,6,0,6,0\n19/04/2010,11:00,N,4,0,4,0\n");
		RawTrafficData c = ConverterTestSupport.convert(new TimeMarkConverter(), cls, dir);
		// Rows an hour apart give 60 minutes, and columns 1 to 3 give three classes. get(2) reads
		// class 2 of the first N row, which is 8, so the counts are keyed by class number.
		assertEquals(60, c.header.T.TD.minutes);
		assertEquals(3, c.header.T.TC.numberOfClasses);
		assertEquals(8, c.tallies().get(0).countsVehType.get(2));
		assertEquals(2, c.header.getNumberOfChannels());
	}

	@Test
	void refusesFilesWithoutTheTwoHeaderLines() throws Exception {
		// Header lines in the wrong order are refused, and so is a bare header under a .txt name.
		assertFalse(new TimeMarkConverter().canConvert(ConverterTestSupport.write(dir, "x PV.log", "Site Code: 1\nData File: x\n")));
		assertFalse(new TimeMarkConverter().canConvert(ConverterTestSupport.write(dir, "x.txt", HEAD)));
	}

	@Test
	void eventDumpGivesOneObservationPerTrigger() throws Exception {
		File in = ConverterTestSupport.write(dir, "site7.txt", "15705,4/19/2010 20:31:18.00,,,,,,X,,\n15706,4/19/2010 20:31:18.01,,,,,,,,\n"
				+ "15708,4/19/2010 20:31:18.03,X,,,,,,,\n15709,4/19/2010 20:31:18.04,,,,X,,,,\n");
		TimeMarkEventFileConverter c = new TimeMarkEventFileConverter();
		assertTrue(c.canConvert(in));
		File out = ConverterTestSupport.convertToFile(c, in, dir);
		// The name is the input's base name plus the date and hour.
		assertEquals("site7_20100419_2000.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(3, data.numberOfObservations());
		assertEquals(5, data.observations().get(0).getChannel());
		assertEquals(30, data.observations().get(1).getTime() % 1000);
		// Three distinct marked columns give three channels, and a .bin name is refused.
		assertEquals(3, data.header.getNumberOfChannels());
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "site7.bin", "15705,4/19/2010 20:31:18.00,X\n")));
	}
}
