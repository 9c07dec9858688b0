/*
 * Checks the Vanjee WIM converter, which turns each CSV row into a vehicle with total mass and
 * axles, taking axle weights and the spacings between them from semicolon-separated lists.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.SimpleContinuePredicate;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VanjeeWIMConverterTest {
	@TempDir
	File dir;

	@Test
	void convertsVehiclesWithTheirAxles() throws Exception {
		File in = ConverterTestSupport.write(dir, "WIM7.csv", "PassTime,LaneNo,Speed(km/h),TotalWeight(kg),AxleCount,AxleWeights(kg),AxleDistances(m)\n"
				+ "2024-03-01 07:00:01.250,1,80.5,1650,2,900;750,2.7\n2024-03-01 07:00:04.000,2,72,24300,3,6100;9100;9100,4.5;1.3\n"
				+ "2024-03-01 07:02:00.000,1,85,1400,2,800;600,2.5\n");
		VanjeeWIMConverter converter = new VanjeeWIMConverter();
		assertTrue(converter.canConvert(in));
		File out = new File(dir, ConverterTestSupport.ready(converter).convert(in, dir, converter.createOptions(), new SimpleContinuePredicate()));
		// The name comes from the input's base name and the first row's hour.
		assertEquals("WIM7_20240301_0700.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals(3, data.numberOfObservations());
		VehicleRec truck = data.observations().get(1);
		assertEquals(2, truck.getChannel());
		assertEquals(24300, truck.massKg);
		assertEquals(3, truck.naxles);
		assertEquals(3, truck.axles.size());
		// Two distances serve three axles: axle index 2 gets the second gap, 1.3 m, and the third
		// weight, 9100 kg.
		assertEquals(1.3, truck.axles.get(2).aspaceMeters);
		assertEquals(9100, truck.axles.get(2).amassKg);
	}
}
