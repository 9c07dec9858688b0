/*
 * Checks the SCATS combined text converter on one small sample that holds two sites. Each site
 * becomes its own .prn file inside a dated zip, and each detector becomes a channel.
 * Decoder-config options can drop channels that count nothing and merge quarter hours into hours.
 * Each test writes the sample into the JUnit temporary directory, converts it, and reads site
 * 101's file back for its assertions.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCATSCombinedTextConverterTest {
	@TempDir
	File dir;

	// Site 101: detector 2 has no value at 07:15, detector 3 counts nothing. Site 202: one detector.
	static final String SAMPLE = "d,v,101,2024-03-01 07:00,15,12,9,0\nd,v,101,2024-03-01 07:15,15,10,,0\nd,v,101,2024-03-01 08:00,15,4,5,0\n"
			+ "c,site 202 comment\nd,v,202,2024-03-01 07:00,15,7\n";

	/**
	 * Runs the full round trip with the given decoder config and returns site 101's data; both
	 * sites must come out as files whatever the options.
	 */
	RawTrafficData convertSite101(String config) throws Exception {
		File in = ConverterTestSupport.write(dir, "scats.txt", SAMPLE);
		SCATSCombinedTextConverter converter = new SCATSCombinedTextConverter();
		assertTrue(converter.canConvert(in));
		GeoCountsRawFileConverterOptions options = converter.createOptions();
		options.setDecoderConfig(config);
		File zip = ConverterTestSupport.convertToFile(converter, in, dir, options);
		assertEquals("scatstxt_20240301.zip", zip.getName());
		List<File> prns = ConverterTestSupport.unzip(zip, dir);
		// Each file starts at the day's start.
		assertEquals(List.of("101_20240301_0000.prn", "202_20240301_0000.prn"), prns.stream().map(File::getName).sorted().toList());
		return ConverterTestSupport.read(new File(dir, "101_20240301_0000.prn"));
	}

	@Test
	void convertsEachSiteToTalliesOfItsDetectors() throws Exception {
		RawTrafficData data = convertSite101("");
		assertEquals("101", data.header.S.SI.getValue());
		assertEquals(15, data.header.T.TD.minutes);
		assertEquals(3, data.header.getNumberOfChannels());
		// Three records of three detectors, less the missing value.
		assertEquals(8, data.numberOfTallies());
		// Tallies run by time, then detector, and the empty cell is skipped. 07:00 gives indices 0
		// to 2 (12, 9, 0), and 07:15 gives index 3 for detector 1 (10) and index 4 for detector 3,
		// so index 4 is channel 3, not 2.
		VehicleTallyRec t = data.tallies().get(3);
		assertEquals(1, t.getChannel());
		// The second quarter hour of 07:xx is period 2.
		assertEquals(2, t.period);
		assertEquals(10, t.trafficmonitoring.totalMotorized);
		assertEquals(3, data.tallies().get(4).getChannel());
	}

	@Test
	void optionsDropChannelsWithNoTrafficAndRollUpToHours() throws Exception {
		RawTrafficData data = convertSite101("usezeroch=false hourly=true");
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals(60, data.header.T.TD.minutes);
		// Detector 3 counts 0 in every record, so it is dropped. Hour 07 sums detector 1 to 12+10
		// = 22 and keeps detector 2's 9, since the missing cell adds nothing. Hour 08 gives 4 and
		// 5, so there are four tallies and index 3 is 5.
		assertEquals(4, data.numberOfTallies());
		assertEquals(22, data.tallies().get(0).trafficmonitoring.totalMotorized);
		assertEquals(9, data.tallies().get(1).trafficmonitoring.totalMotorized);
		assertEquals(5, data.tallies().get(3).trafficmonitoring.totalMotorized);
	}

	@Test
	void refusesTextWithoutTheVolumeHeader() throws Exception {
		SCATSCombinedTextConverter converter = new SCATSCombinedTextConverter();
		// The same volume lines behind an extra header row are refused, and so is the right
		// content under a .csv name.
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "scats.txt", "site,time,det1\n" + SAMPLE)));
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "scats.csv", SAMPLE)));
	}
}
