/*
 * Checks that CityLinkWIMSConverter accepts only files with its column header and maps each row to
 * a vehicle with weight, length, axles and class on its lane's channel.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CityLinkWIMSConverterTest {
	@TempDir
	File dir;

	@Test
	void convertsVehiclesWithWeightOnTheirLanesAndTakesTheStationFromTheExtension() throws Exception {
		File in = ConverterTestSupport.write(dir, "wims.0042", "station_id,departure_timestamp,lane_logical,speed_kmh,length_m,gross_weight_kg,axle_count,class\n"
				+ "42,2024-03-05 08:00:01.000,1,81.5,4.6,1650,2,1\n42,2024-03-05 08:30:00.000,3,77,19.1,38200,6,9\n"
				+ "42,2024-03-05 09:05:00.000,1,90,4.3,1500,2,1\n");
		CityLinkWIMSConverter c = new CityLinkWIMSConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);

		// The station reads 42 although the extension is .0042.
		assertEquals("42", data.header.S.SI.getValue());
		assertEquals("austroads94", data.header.T.TC.name);
		// Only lanes 1 and 3 appear, giving two channels numbered by lane, so the truck is on
		// channel 3.
		assertEquals(2, data.header.getNumberOfChannels());
		assertTrue(data.header.S.hasChannel(3));
		VehicleRec truck = data.observations().get(1);
		assertEquals(3, truck.getChannel());
		assertEquals(38200, truck.massKg);
		assertEquals(19.1, truck.lengthMeters);
		assertEquals(6, truck.naxles);
		assertEquals(9, truck.otherClassifications.vclassType[0]);
		// The file has no wheelbase column, so it stays NaN.
		assertEquals(Double.NaN, truck.wheelbaseMeters);
	}

	@Test
	void refusesAFileWithoutTheWimsColumnLine() throws Exception {
		// The same data row without the header line is refused.
		File in = ConverterTestSupport.write(dir, "wims.0042", "42,2024-03-05 08:00:01.000,1,81.5,4.6,1650,2,1\n");
		assertFalse(new CityLinkWIMSConverter().canConvert(in));
	}
}
