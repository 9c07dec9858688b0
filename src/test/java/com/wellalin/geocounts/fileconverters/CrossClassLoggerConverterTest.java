/*
 * Checks that CrossClassLoggerConverter recognises its CSV header and turns each row into a
 * vehicle on the channel of its lane.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrossClassLoggerConverterTest {
	@TempDir
	File dir;

	@Test
	void convertsVehiclesOnTheirLanesWithLengthClassAndStatus() throws Exception {
		File in = ConverterTestSupport.write(dir, "cross.csv", "Id,CounterId,Timestamp,Lane,Direction,Speed,Length,Class,Status\n"
				+ "1,7001,2024-03-05 08:00:05.000,1,1,62.5,4.4,1,0\n2,7001,2024-03-05 08:20:00.000,2,2,55,11.8,4,0\n"
				+ "3,7001,2024-03-05 09:15:10.500,1,1,70,4.1,1,3\n");
		CrossClassLoggerConverter c = new CrossClassLoggerConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);

		// The station ID comes from CounterId, and vehicles are classed in austroads94.
		assertEquals("7001", data.header.S.SI.getValue());
		assertEquals("austroads94", data.header.T.TC.name);
		assertEquals(2, data.header.getNumberOfChannels());
		// The end is the last vehicle's timestamp, milliseconds included.
		assertEquals(RawFmtUtils.parseUniversalDateTime23("2024-03-05 09:15:10.500"), data.header.S.SR.getEndTime());
		VehicleRec truck = data.observations().get(1);
		// Lanes 1 and 2 give two channels, and the truck keeps its Length and Class. The third
		// row's Status 3 becomes qc.
		assertEquals(2, truck.getChannel());
		assertEquals(11.8, truck.lengthMeters);
		assertEquals(4, truck.otherClassifications.vclassType[0]);
		assertEquals(3, data.observations().get(2).qc);
	}
}
