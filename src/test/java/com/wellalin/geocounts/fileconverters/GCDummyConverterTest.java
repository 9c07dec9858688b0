/*
 * Checks GCDummyConverter, which reads the text record format through a shared header of FV, FE,
 * S, T and V lines and writes it back out. The tests cover a round trip through apply, hourly
 * tallies rebuilt from vehicles alone, the output name used when the input name cannot be parsed,
 * and which files canConvert accepts.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GCDummyConverterTest {
	@TempDir
	File dir;

	/**
	 * FE holds an escaped newline, and the header declares two channels (north and south), hourly
	 * tallies, 12 classes, 15 speed bins, and vehicle and axle fields.
	 */
	static final String HEADER = "FV hand made\nFE two\\nlines\nSI ST1\nSL description Main St\nSEC sensorspacing 2 1.5\nSR 2024-03-05T08:00:00.000 2024-03-05T10:00:00.000\n"
			+ "SC 1 u 0 n 1 -\nSC 2 u 0 s 1 -\nTF motorized\nTD 60\nTC 12 1 austroads94\nTS 15 8.0467 32.1868 TMG Speed\nVV speed length vclass\nVA aspace amass\n";

	@Test
	void reencodesTalliesAndVehiclesThroughApply() throws Exception {
		// The A lines follow the second V line, so both axles belong to that vehicle.
		File in = ConverterTestSupport.write(dir, "ST1_20240305_0800.prn", HEADER
				+ "T 1 0 2024-03-05T08:00:00.000 motorized=7 C=0,5,2\nT 2 0 2024-03-05T08:00:00.000 motorized=3\n"
				+ "V 1 2024-03-05T08:10:00.000 61.5 4.2 1\nV 2 2024-03-05T09:20:00.000 80 12 3\nA 0 5000\nA 4.5 7000\n");
		File outDir = new File(dir, "out");
		outDir.mkdir();
		// apply takes an output directory and returns the written file, whose name is expected to
		// match the input name.
		File out = ConverterTestSupport.ready(new GCDummyConverter()).apply(in, outDir);

		assertEquals("ST1_20240305_0800.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals("ST1", data.header.S.SI.getValue());
		assertEquals(2, data.header.getNumberOfChannels());
		// The escaped newline in FE is expected back as a real line break.
		assertEquals("two\nlines", data.header.F.FE);
		assertEquals("Main St", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals("1.5", data.header.S.SE.records.get(0).value);
		assertEquals("s", data.header.S.getChannel(2).to1.getDir().name());
		assertEquals("austroads94", data.header.T.TC.name);
		assertEquals("TMG Speed", data.header.T.TS.name);
		assertEquals(15, data.header.T.TS.numberOfBins);
		assertEquals(2, data.numberOfTallies());
		VehicleTallyRec t1 = data.tallies().get(0);
		assertEquals(7, t1.trafficmonitoring.totalMotorized);
		// C=0,5,2 lists class counts from index 0, so class 1 holds 5.
		assertEquals(5, t1.countsVehType.get(1));
		assertEquals(2, data.numberOfObservations());
		assertEquals(61.5, data.observations().get(0).speedKph);
		assertEquals(3, data.observations().get(1).otherClassifications.vclassType[0]);
		assertEquals(2, data.observations().get(1).axles.size());
		assertEquals(4.5, data.observations().get(1).axles.get(1).aspaceMeters);
	}

	@Test
	void rebuildsHourlyTalliesFromVehiclesWhenThereAreNone() throws Exception {
		// No T lines are given, so tallies must be rebuilt from the three vehicles.
		File in = ConverterTestSupport.write(dir, "vehicles.txt", HEADER
				+ "V 1 2024-03-05T08:10:00.000 61.5 4.2 1\nV 1 2024-03-05T08:50:00.000 70 4 1\nV 2 2024-03-05T10:20:00.000 80 12 3\n");
		RawTrafficData data = ConverterTestSupport.convert(new GCDummyConverter(), in, dir);

		assertTrue(data.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.motorized));
		// Hours 08, 09 and 10 for both channels, empty hours counting 0.
		assertEquals(6, data.numberOfTallies());
		int[] totals = data.tallies().stream().mapToInt(t -> t.trafficmonitoring.totalMotorized).toArray();
		// Ordered by channel then hour: channel 1 has two vehicles at 08, and channel 2 has one at
		// 10.
		assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 1 }, totals);
		assertEquals(2, data.tallies().get(0).countsVehType.get(1));
	}

	@Test
	void unparseableNameFallsBackToUnknownStationAndStartTime() throws Exception {
		File in = ConverterTestSupport.write(dir, "vehicles.txt", HEADER + "V 1 2024-03-05T08:10:00.000 61.5 4.2 1\n");
		File out = ConverterTestSupport.convertToFile(new GCDummyConverter(), in, dir);
		// The name "vehicles.txt" gives no station, so the test expects the GCUNKNOWN station with
		// a 0800 start.
		assertEquals("GCUNKNOWN_20240305_0800.prn", out.getName());
	}

	@Test
	void refusesEmptyAndForeignFiles() throws Exception {
		GCDummyConverter c = new GCDummyConverter();
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "empty.prn", "")));
		// A header without any SC channel line is refused.
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "nosc.prn", "FV x\nSI y\n")));
		assertTrue(c.canConvert(ConverterTestSupport.write(dir, "ok.prn", HEADER)));
	}
}
