/*
 * Checks the Sensor Dynamics WIM converter, which reads a tab-separated axle file and groups its
 * rows by WimId into vehicles, with axles in axle-number order. It fills speed, class and length
 * from a vehicle.csv in the same directory as the input. Vehicles come out ordered by time, and
 * one with no vehicle row is still kept.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensorDynamicsWIMConverterTest {
	@TempDir
	File dir;

	/**
	 * Builds one axle row. Only the first six columns are named in the header; left and right go
	 * into two later columns, and n is repeated at the end.
	 */
	static String axle(int id, int wimID, int n, int kg, int mm, String created, int left, int right) {
		return id + "\t" + wimID + "\t" + n + "\t" + kg + "\t" + mm + "\t" + created + "\t-\t0\t1\tS\tS\t" + left + "\t" + right + "\tOK\tOK\t" + n + "\n";
	}

	@Test
	void groupsAxlesIntoVehiclesAndTakesSpeedClassLengthFromVehicleFile() throws Exception {
		File in = ConverterTestSupport.write(dir, "axles.tsv", "Id\tWimId\tAxleNumber\tAxleWeightInKg\tSpacingToPreviousInMm\tCreated\n"
				+ axle(2, 11, 2, 800, 2700, "2024-03-05 08:00:01.100", 480, 320) + axle(1, 11, 1, 900, 0, "2024-03-05 08:00:01.000", 450, 450)
				+ axle(3, 12, 1, 5200, 0, "2024-03-05 07:30:00.000", 2600, 2600) + axle(4, 12, 2, 6100, 3900, "2024-03-05 07:30:00.200", 3000, 3100)
				+ axle(5, 13, 1, 700, 0, "2024-03-05 09:00:00.000", 350, 350));
		// Vehicle row 12 gives speed 64, class 3 and 9800 mm, which is read back as 9.8 m.
		ConverterTestSupport.write(dir, "vehicle.csv", "11\tD1\t-\t-\t2\t1\t1700\t4500\t88\t0\t0\t2024-03-05 08:00:01.000\t-\t0\t1\t930\t770\t2700\t0\n"
				+ "12\tD2\t-\t-\t2\t3\t11300\t9800\t64\t0\t0\t2024-03-05 07:30:00.000\t-\t0\t1\t5600\t5700\t3900\t0\n");
		SensorDynamicsWIMConverter c = new SensorDynamicsWIMConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);

		assertEquals("marulan", data.header.S.SI.getValue());
		assertEquals(3, data.numberOfObservations());
		// Truck 12 at 07:30 comes before car 11 at 08:00, although its axle rows come later in the
		// file.
		VehicleRec truck = data.observations().get(0), car = data.observations().get(1);
		assertEquals(12, truck.id);
		assertEquals(64, truck.speedKph);
		assertEquals(9.8, truck.lengthMeters);
		assertEquals(3, truck.otherClassifications.vclassType[0]);
		assertEquals(2, car.naxles);
		// Car axle 2 was written before axle 1, yet index 1 holds its 2700 mm spacing as 2.7 m.
		// The expected 60 equals its left value 480 as a percentage of 480+320.
		assertEquals(2.7, car.axles.get(1).aspaceMeters);
		assertEquals(60, car.axles.get(1).alrb);
		// Vehicle 13 has no vehicle record: kept, without speed or class.
		assertEquals(Double.NaN, data.observations().get(2).speedKph);
	}
}
