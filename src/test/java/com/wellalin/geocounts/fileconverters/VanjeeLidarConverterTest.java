/*
 * Checks the Vanjee lidar log converter. Only MLFFVehicleInfo lines become vehicles, read from
 * their key=value pairs with lane as channel, and other messages are skipped. The station ID comes
 * from the options, and a log must open with a vehicle line to be accepted.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.SimpleContinuePredicate;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VanjeeLidarConverterTest {
	@TempDir
	File dir;

	/**
	 * The last line is earlier than the others, and the heartbeat line carries no vehicle.
	 */
	static final String SAMPLE = "[2024-03-01 07:00:01.250] MLFFVehicleInfo id=17 lane=1 speed=54.2 length=4.6 width=1.8 height=1.5 type=2\n"
			+ "[2024-03-01 07:00:02.000] Heartbeat status=ok\n"
			+ "[2024-03-01 07:00:03.500] MLFFVehicleInfo id=18 lane=2 speed=61 length=12.4 width=2.5 height=3.9 type=5\n"
			+ "[2024-03-01 06:59:59.900] MLFFVehicleInfo id=16 lane=2 speed=48.5 length=4.1 width=1.7 height=1.4 type=2\n";

	@Test
	void convertsVehicleInfoLinesOfEachLane() throws Exception {
		File in = ConverterTestSupport.write(dir, "mlff.log", SAMPLE);
		VanjeeLidarConverter converter = new VanjeeLidarConverter();
		assertTrue(converter.canConvert(in));
		VanjeeLidarConverter.VanjeeLidarConverterOptions options = (VanjeeLidarConverter.VanjeeLidarConverterOptions) converter.createOptions();
		options.stationID = "GANTRY3";
		// convert returns the output's name, which is resolved here against dir.
		File out = new File(dir, ConverterTestSupport.ready(converter).convert(in, dir, options, new SimpleContinuePredicate()));
		// The name takes the station ID and the earliest time, 06:59, from the out-of-order line.
		assertEquals("GANTRY3_20240301_0659.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals("Test Site", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals(3, data.numberOfObservations());
		// Sorted by time, vehicle 16 comes first, so index 2 is vehicle 18.
		VehicleRec truck = data.observations().get(2);
		assertEquals(18, truck.id);
		assertEquals(2, truck.getChannel());
		assertEquals(61, truck.speedKph);
		assertEquals(12.4, truck.lengthMeters);
		assertEquals(5, truck.otherClassifications.vclassType[0]);
	}

	@Test
	void refusesLogsThatStartWithAnotherMessage() throws Exception {
		// Dropping the first line leaves the heartbeat on top, and the later vehicle lines don't
		// make up for it.
		File in = ConverterTestSupport.write(dir, "mlff.log", SAMPLE.substring(SAMPLE.indexOf("\n") + 1));
		assertFalse(new VanjeeLidarConverter().canConvert(in));
	}
}
