/*
 * Checks the Kistler WIM logger converter on a semicolon CSV download and on a JSON download with
 * the same fields. A key-value head is followed by a column line and one crossing per row.
 * Crossings become vehicles sorted by time, each with axles built from its weights and spacings. A
 * download without the column line is refused.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KistlerWIMLoggerConverterTest {
	@TempDir
	File dir;

	static final String HEAD = "Time of Download;2024-03-05 10:00:00\nSite;A1\nMetrologicalID;KW-42\nLanes;2\nFirmware;3.1\nRecords;3\n";

	@Test
	void convertsCrossingsSortedByTimeWithTheirAxles() throws Exception {
		// Row 102, at 08:05:30, is earlier than row 101 above it, so sorting has to move it first.
		File in = ConverterTestSupport.write(dir, "download.csv", HEAD + "VehicleID;MetrologicalID;Timestamp;LaneNo;Speed;Length;AxleWeights;AxleSpacings\n"
				+ "101;KW-42;2024-03-05 08:10:00.250;1;88.5;4.5;800|700;2.7\n"
				+ "102;KW-42;2024-03-05 08:05:30.000;2;75;12.3;5200|8100|7900;4.1|1.3\n"
				+ "103;KW-42;2024-03-05 09:01:00.500;1;90;4.2;750|650;2.6\n");
		KistlerWIMLoggerConverter c = new KistlerWIMLoggerConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);

		// The station ID is the MetrologicalID, not the Site value A1.
		assertEquals("KW-42", data.header.S.SI.getValue());
		assertEquals(2, data.header.getNumberOfChannels());
		// The first crossing in the file gives the start, though the vehicles are sorted.
		assertEquals(RawFmtUtils.parseUniversalDateTime23("2024-03-05 08:10:00.250"), data.header.S.SR.getStartTime());
		assertEquals(3, data.numberOfObservations());
		VehicleRec truck = data.observations().get(0);
		assertEquals(102, truck.id);
		assertEquals(2, truck.getChannel());
		assertEquals(12.3, truck.lengthMeters);
		assertEquals(3, truck.axles.size());
		// There is one more weight than spacing. The first axle has spacing 0 and each later axle
		// takes the spacing before it, so 4.1|1.3 gives 0, 4.1 and 1.3.
		assertEquals(0, truck.axles.get(0).aspaceMeters);
		assertEquals(1.3, truck.axles.get(2).aspaceMeters);
		assertEquals(7900, truck.axles.get(2).amassKg);
	}

	@Test
	void readsTheJsonDownloadWithTheSameColumns() throws Exception {
		// This head has no MetrologicalID line, and the weights and spacings are JSON arrays
		// instead of pipe lists.
		File in = ConverterTestSupport.write(dir, "download.json", "{\"Time of Download\": \"2024-03-05 10:00:00\",\n\"Site\": \"A1\",\n\"Lanes\": 2,\n"
				+ "\"Firmware\": \"3.1\",\n\"Records\": 1,\n\"Vehicles\": [\n{\"VehicleID\": 7, \"MetrologicalID\": \"KW-42\", \"Timestamp\": \"2024-03-05 08:00:00.000\","
				+ " \"LaneNo\": 2, \"Speed\": 61, \"Length\": 4.4, \"AxleWeights\": [900, 600], \"AxleSpacings\": [2.5]}]}\n");
		RawTrafficData data = ConverterTestSupport.convert(new KistlerWIMLoggerConverter(), in, dir);

		VehicleRec v = data.observations().get(0);
		assertEquals(7, v.id);
		assertEquals(61, v.speedKph);
		assertEquals(2.5, v.axles.get(1).aspaceMeters);
		assertEquals(600, v.axles.get(1).amassKg);
	}

	@Test
	void refusesADownloadWithoutTheColumnLine() throws Exception {
		File in = ConverterTestSupport.write(dir, "download.csv", HEAD + "101;KW-42;2024-03-05 08:10:00.250;1;88.5;4.5;800|700;2.7\n");
		assertFalse(new KistlerWIMLoggerConverter().canConvert(in));
	}
}
