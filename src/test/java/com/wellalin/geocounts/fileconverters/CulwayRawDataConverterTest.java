/*
 * Checks the Culway raw data converter on a small text file and on the options that override the
 * file's calibration. In the file, the K record gives the calibration, D gives the date, each T
 * record gives a status tally and each V record gives a vehicle. Each test writes the file into a
 * fresh temporary folder, converts it through ConverterTestSupport and checks the result. One test
 * reads the lines directly through loadText and then fetches a record back by its timestamp.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TimedObject;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CulwayRawDataConverterTest {
	@TempDir
	File dir;

	// Detectors 4 m apart: 180 ms is 80 kph, 200 ms 72 kph. An axle weighs
	// 120 * area * speed(m/s) / 1.5, the first axle 1.1 times that. The last vehicle missed
	// detector 2 (DDL); at 72 kph it weighs 1680 kg, a car under the 2500 kg threshold.
	static final String CRD = "\"CULWAY RAW DATA\n\"STATION 4321\nK,120,1.5,1.0,1.1,4.0,2500\nD,2024-03-05\n"
			+ "T,08:00,1,100,101,99,98,55,3,1,0,2,80,0,40,12,0,30,2,0\n"
			+ "V,08:05:12.000,1,180,2,135,1.0,1.0\nV,08:40:00.500,1,200,3,180,230,2.0,3.0,3.0\n"
			+ "T,09:00,1,100,100,100,100,54,2,0,0,1,81,1,35,12,0,30,1,0\nV,09:10:00.000,1,-1,2,150,0.5,0.5\n";

	@Test
	void convertsStatusTalliesAndWeighsVehiclesByTheFileCalibration() throws Exception {
		File in = ConverterTestSupport.write(dir, "site.crd", CRD);
		CulwayRawDataConverter c = new CulwayRawDataConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);

		// The STATION line supplies the site ID, the two T records become the two tallies, and the
		// two V records that hit both detectors become the two observations.
		assertEquals("4321", data.header.S.SI.getValue());
		assertEquals(2, data.numberOfTallies());
		assertEquals(101.0, data.tallies().get(0).userdefined.values.get("crd_qz1"));
		assertEquals(35.0, data.tallies().get(1).userdefined.values.get("crd_ct"));
		assertEquals(2, data.numberOfObservations());
		VehicleRec first = data.observations().get(0);
		// 4 m over 180 ms is 22.2 m/s, or 80 kph. Each axle then weighs 120 * 1.0 * 22.2 / 1.5 =
		// 1777.78 kg, and the 1.1 factor on the first axle makes the total 2.1 times that.
		assertEquals(80, first.speedKph, 1e-9);
		assertEquals(2, first.naxles);
		assertEquals(1777.78 * 2.1, first.massKg, 0.01);
	}

	@Test
	void calibrationOptionsOverrideTheFileAndDecideWhichMissedVehiclesAreRescued() throws Exception {
		File in = ConverterTestSupport.write(dir, "site.crd", CRD);
		CulwayRawDataConverter c = new CulwayRawDataConverter();
		CulwayRawDataConverter.CRDOptions opts = (CulwayRawDataConverter.CRDOptions) c.createOptions();
		// Raising sens from the file's 120 to 240 doubles every axle mass, so the first vehicle
		// becomes 1777.78 * 4.2.
		opts.setNative("sens", "240");
		opts.rescue_DDL_Cars = true;
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir, opts);
		assertEquals(1777.78 * 4.2, data.observations().get(0).massKg, 0.01);
		// Doubled sensitivity makes the DDL vehicle 3360 kg: no longer a car, so not rescued.
		assertEquals(2, data.numberOfObservations());

		// The options object is reused, so sens 240 and the rescue flag still hold. A 4000 kg car
		// threshold puts the 3360 kg DDL vehicle under it, so it is rescued as a third observation
		// at the assumed 72 kph.
		opts.setNative("car", "4000");
		data = ConverterTestSupport.convert(c, in, dir, opts);
		assertEquals(3, data.numberOfObservations());
		assertEquals(72, data.observations().get(2).speedKph, 1e-9);
	}

	@Test
	void loadsTextAndFetchesRawRecordsByTime() throws Exception {
		CulwayRawDataConverter c = new CulwayRawDataConverter();
		// loadText takes the lines themselves rather than a file, and here it runs with a null
		// third argument.
		RawTrafficData data = c.loadText(List.of(CRD.split("\n")), c.createOptions(), null).data;
		assertEquals(2, data.numberOfObservations());

		// This is the second V record's timestamp on the D date; fetchRawRecords passes the record
		// found at each requested time to the consumer.
		long time = RawFmtUtils.parseUniversalDateTime23("2024-03-05 08:40:00.500");
		List<TimedObject> fetched = new ArrayList<>();
		c.fetchRawRecords(ConverterTestSupport.write(dir, "site.crd", CRD), List.of(time), fetched::add);
		assertEquals(time, fetched.get(0).getTime());
	}

	@Test
	void refusesARecordBeforeTheDateRecord() throws Exception {
		File in = ConverterTestSupport.write(dir, "site.crd", "\"STATION 1\nV,08:05:12.000,1,180,2,135,1.0,1.0\n");
		ConverterException e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new CulwayRawDataConverter(), in, dir));
		assertTrue(e.getMessage().contains("before any D (date) record at line 2"));
	}
}
