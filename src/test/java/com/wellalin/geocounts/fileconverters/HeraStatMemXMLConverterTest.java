/*
 * Feeds HeraStatMemXMLConverter a small Stat XML file with lanes, interval statistics and
 * per-vehicle memory records. The test expects Stat elements to become tallies and Mem elements to
 * become vehicles, and checks the fields carried across. The second test shows which XML documents
 * canConvert refuses.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeraStatMemXMLConverterTest {
	@TempDir
	File dir;

	/**
	 * Period 15 sets 15-minute tallies, and the Stat elements appear as lane 1 at 07:00, lane 2 at
	 * 07:00, then lane 1 at 07:15.
	 */
	static final String SAMPLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<File Type=\"Stat\" Station=\"HERA42\" Description=\"Main Rd\" Period=\"15\">\n"
			+ "  <Lane Number=\"1\" Direction=\"N\"/>\n  <Lane Number=\"2\" Direction=\"S\"/>\n"
			+ "  <Stat Lane=\"1\" Start=\"2024-03-01T07:00:00.000\" Count=\"2\" Speed=\"53\"/>\n  <Stat Lane=\"2\" Start=\"2024-03-01T07:00:00.000\" Count=\"1\" Speed=\"61\"/>\n"
			+ "  <Stat Lane=\"1\" Start=\"2024-03-01T07:15:00.000\" Count=\"0\"/>\n"
			+ "  <Mem Lane=\"1\" Time=\"2024-03-01T07:03:12.250\" Speed=\"52\" Length=\"4.5\" Class=\"2\"/>\n"
			+ "  <Mem Lane=\"2\" Time=\"2024-03-01T07:08:00.000\" Speed=\"61\" Length=\"11.8\" Class=\"5\"/>\n"
			+ "  <Mem Lane=\"1\" Time=\"2024-03-01T07:09:30.500\" Speed=\"54\" Length=\"4.4\" Class=\"2\"/>\n</File>\n";

	@Test
	void convertsStatisticsToTalliesAndMemoryToVehicles() throws Exception {
		File in = ConverterTestSupport.write(dir, "hera.xml", SAMPLE);
		HeraStatMemXMLConverter converter = new HeraStatMemXMLConverter();
		assertTrue(converter.canConvert(in));
		File out = ConverterTestSupport.convertToFile(converter, in, dir);
		assertEquals("HERA42_20240301_0700.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals("HERA42", data.header.S.SI.getValue());
		assertEquals("Main Rd", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals("s", data.header.S.getChannel(2).to1.getDir().name());
		assertEquals(15, data.header.T.TD.minutes);
		// The last Stat starts at 07:15 and its 15-minute period ends at 07:30.
		assertEquals("2024-03-01T07:30:00.000", RawFmtUtils.ISO8601_MSECS_format(data.header.S.SR.getEndTime()));
		assertEquals(3, data.numberOfTallies());
		// The second Stat element, for lane 2, is the second tally, and its Speed attribute
		// becomes the average speed.
		VehicleTallyRec lane2 = data.tallies().get(1);
		assertEquals(2, lane2.getChannel());
		assertEquals(1, lane2.trafficmonitoring.totalMotorized);
		assertEquals(61, lane2.trafficmonitoring.avgSpeedKph);
		// The 07:15 statistic is period 2, the second 15-minute interval counted from the 07:00
		// start.
		assertEquals(2, data.tallies().get(2).period);
		assertEquals(3, data.numberOfObservations());
		assertEquals(11.8, data.observations().get(1).lengthMeters);
		assertEquals(5, data.observations().get(1).otherClassifications.vclassType[0]);
	}

	@Test
	void refusesXmlOfAnotherFileType() throws Exception {
		HeraStatMemXMLConverter converter = new HeraStatMemXMLConverter();
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "mem.xml", SAMPLE.replace("Type=\"Stat\"", "Type=\"Config\""))));
		// A Stat file with no lanes or records is also refused.
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "one.xml", "<?xml version=\"1.0\"?><File Type=\"Stat\"/>")));
	}
}
