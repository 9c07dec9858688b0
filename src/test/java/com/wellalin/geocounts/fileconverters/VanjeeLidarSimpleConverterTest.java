/*
 * Checks the simple Vanjee lidar converter, which turns each row of a CSV with exactly these five
 * column names into one vehicle, with lane as channel. Renaming a column makes the file
 * unrecognised.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.SimpleContinuePredicate;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VanjeeLidarSimpleConverterTest {
	@TempDir
	File dir;

	static final String SAMPLE = "PassTime,LaneNo,Speed(km/h),Length(m),VehicleType\n2024-03-01 07:00:01.250,1,54.2,4.6,2\n"
			+ "2024-03-01 07:00:03.500,2,61,12.4,5\n2024-03-01 07:10:00.000,1,40,4.2,2\n";

	@Test
	void convertsEachRowToAVehicle() throws Exception {
		File in = ConverterTestSupport.write(dir, "lidar.csv", SAMPLE);
		VanjeeLidarSimpleConverter converter = new VanjeeLidarSimpleConverter();
		assertTrue(converter.canConvert(in));
		File out = new File(dir, ConverterTestSupport.ready(converter).convert(in, dir, converter.createOptions(), new SimpleContinuePredicate()));
		// Lanes 1 and 2 give two channels, and the name carries the 0700 hour of the first row.
		assertEquals("test_20240301_0700.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals(3, data.numberOfObservations());
		// The 07:10 row: lane 1, 40 km/h, 4.2 m, and type 2 as the vehicle's first class.
		VehicleRec last = data.observations().get(2);
		assertEquals(1, last.getChannel());
		assertEquals(40, last.speedKph);
		assertEquals(4.2, last.lengthMeters);
		assertEquals(2, last.otherClassifications.vclassType[0]);
	}

	@Test
	void refusesCsvWithOtherColumns() throws Exception {
		File in = ConverterTestSupport.write(dir, "lidar.csv", SAMPLE.replace("VehicleType", "Class"));
		assertFalse(new VanjeeLidarSimpleConverter().canConvert(in));
	}
}
