/*
 * Checks HiTracWIMTextConverter on comma-separated WIM lines: each line has date, time, lane,
 * speed, length, class, axle count and temperature, followed by alternating axle weights and
 * spacings. The tests cover reclassification, totals, error counting, hourly tallies and the
 * file-name rule.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiTracWIMTextConverterTest {
	@TempDir
	File dir;

	@Test
	void convertsVehiclesClassifiesThemByAustroads94AndCountsBadLines() throws Exception {
		// Set 2 (air temperature), variation 1 (weight and spacing in turn). The six-axle vehicle
		// says class 5, but its three axle groups make it class 9.
		File in = ConverterTestSupport.write(dir, "S7_2024-03-05.wim", "2024-03-05,08:00:01.000,1,82.5,4.6,1,2,18.5,900,2.7,800\n"
				+ "2024-03-05,08:10:00.000,2,70,17.2,5,6,18.5,5200,3.9,6100,1.3,6000,6.1,5800,1.3,5900,1.3,5700\n"
				+ "2024-03-05,09:30:00.000,1,60,4.4,1,2,19.0,850\n"
				+ "2024-03-05,09:40:00.000,1,60,4.4,1,2,19.0,850,2.6,750\n");
		HiTracWIMTextConverter c = new HiTracWIMTextConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);

		assertEquals("S7", data.header.S.SI.getValue());
		assertEquals("1 errors. Last at line 3", data.header.F.FE);
		assertEquals(3, data.numberOfObservations());
		VehicleRec truck = data.observations().get(1);
		assertEquals(9, truck.otherClassifications.vclassType[0]);
		// Six axle weights: 5200 + 6100 + 6000 + 5800 + 5900 + 5700 = 34700 kg.
		assertEquals(34700, truck.massKg);
		assertEquals(18.5, truck.tempAirC);
		// The fourth axle's spacing is the fourth spacing field, 6.1.
		assertEquals(6.1, truck.axles.get(3).aspaceMeters);
		assertEquals(1, data.observations().get(0).otherClassifications.vclassType[0]);
		// Hours 08 and 09 on lanes 1 and 2.
		assertEquals(4, data.numberOfTallies());
		// The second tally holds the lane-2 truck under its corrected class 9.
		assertEquals(1, data.tallies().get(1).countsVehType.get(9));
	}

	@Test
	void refusesANameWithoutTheWimExtension() throws Exception {
		File in = ConverterTestSupport.write(dir, "S7_2024-03-05.txt", "2024-03-05,08:00:01.000,1,82.5,4.6,1,2,18.5,900,2.7,800\n");
		// The same content is refused when the name lacks the .wim extension.
		assertFalse(new HiTracWIMTextConverter().canConvert(in));
	}
}
