/*
 * Checks conversion of a weigh-in-motion CSV that has one row per axle. Rows sharing a VEHICLE_ID
 * are merged into one vehicle, and vehicles are grouped by SITE_ID. Each site is written as its
 * own .prn file into the input's directory, not the output directory passed to convert. The
 * converter returns that directory's canonical path instead of a single file name.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.SimpleContinuePredicate;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NHVRWIMCSVConverterTest {
	@TempDir
	File dir;

	static final String HEADER = "SITE_ID,VEHICLE_ID,LANE,DIRECTION,DATE_TIME,SPEED_KMH,CLASS,AXLE_NO,AXLE_MASS_T,AXLE_SPACING_M\n";
	/**
	 * Site 1001 has vehicles 11 and 12 on lanes 1 and 2, and site 1002 has vehicle 13. The first
	 * axle row of each vehicle leaves its spacing empty.
	 */
	static final String SAMPLE = HEADER
			+ "1001,11,1,North,2024-03-01 07:00:05.250,92.5,3,1,5.2,\n1001,11,1,North,2024-03-01 07:00:05.250,92.5,3,2,8.1,4.8\n"
			+ "1001,12,2,South,2024-03-01 07:01:10.000,88,4,1,6,\n1001,12,2,South,2024-03-01 07:01:10.000,88,4,2,7.5,3.6\n1001,12,2,South,2024-03-01 07:01:10.000,88,4,3,7.5,1.3\n"
			+ "1002,13,1,East,2024-03-01 08:30:00.000,70,1,1,0.9,\n1002,13,1,East,2024-03-01 08:30:00.000,70,1,2,0.8,2.6\n";

	@Test
	void splitsTheAxleFileIntoOneFilePerSiteBesideTheInput() throws Exception {
		File inDir = new File(dir, "in");
		inDir.mkdir();
		File in = ConverterTestSupport.write(inDir, "axles.csv", SAMPLE);
		NHVRWIMCSVConverter converter = new NHVRWIMCSVConverter();
		assertTrue(converter.canConvert(in));
		// convert is called directly because its return value, the input directory, is what gets
		// checked.
		String result = ConverterTestSupport.ready(converter).convert(in, dir, converter.createOptions(), new SimpleContinuePredicate());
		assertEquals(inDir.getCanonicalPath(), result);

		// Each file is named from the site ID and the date and time of that site's first vehicle.
		RawTrafficData site = ConverterTestSupport.read(new File(inDir, "1001_20240301_0700.prn"));
		assertEquals("1001", site.header.S.SI.getValue());
		assertEquals("n", site.header.S.getChannel(1).to1.getDir().name());
		assertEquals("s", site.header.S.getChannel(2).to1.getDir().name());
		assertEquals(2, site.numberOfObservations());
		VehicleRec v = site.observations().get(1);
		assertEquals(12, v.id);
		assertEquals(2, v.getChannel());
		assertEquals(88, v.speedKph);
		assertEquals(4, v.otherClassifications.vclassType[0]);
		assertEquals(3, v.naxles);
		// 21000 kg is the three axle masses 6, 7.5 and 7.5 tonnes summed and multiplied by 1000.
		assertEquals(21000, v.massKg, 1e-6);
		assertEquals(3, v.axles.size());
		assertEquals(1.3, v.axles.get(2).aspaceMeters);
		assertEquals(7500, v.axles.get(2).amassKg, 1e-6);
		assertEquals(1, ConverterTestSupport.read(new File(inDir, "1002_20240301_0830.prn")).numberOfObservations());
	}

	@Test
	void refusesFilesWithoutTheExportHeader() throws Exception {
		NHVRWIMCSVConverter converter = new NHVRWIMCSVConverter();
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "axles.csv", SAMPLE.substring(HEADER.length()))));
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "empty.csv", "")));
		// Only the header line ends in "_M\n", so this renames the last column to AXLE_SPACING and
		// leaves the data rows as they were.
		File other = ConverterTestSupport.write(dir, "other.csv", SAMPLE.replace("_M\n", "\n"));
		assertThrows(Exception.class, () -> ConverterTestSupport.ready(converter).convert(other, dir, converter.createOptions(), new SimpleContinuePredicate()));
		// A failed conversion leaves no .prn behind in the directory.
		assertEquals(0, dir.list((d, n) -> n.endsWith(".prn")).length);
	}
}
