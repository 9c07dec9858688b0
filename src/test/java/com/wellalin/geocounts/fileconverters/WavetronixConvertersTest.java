/*
 * Checks three Wavetronix converters: HD125 text logs become per-lane quarter-hour tallies, SSC
 * setup files give station, lanes and position, and MnDOT exports give per-lane interval tallies
 * with speed and class bins. Each test writes a small text input into the JUnit temp directory
 * through ConverterTestSupport, converts it and reads the resulting file or data back. Negative
 * cases show which header lines and minimum line counts the canConvert checks require.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WavetronixConvertersTest {
	@TempDir
	File dir;

	/**
	 * Five header lines followed by data rows of timestamp, lane, volume, average speed, then
	 * three more fields; the 09:45 row leaves a gap of several quarters after 08:15.
	 */
	static final String HD125 = "FileVersion=1\nFirmwareVersion=2.3\nSerialNumber=HD42\nStationID=WX1\nIntervalMinutes=15\n"
			+ "2024-03-05 08:00:00,1,10,60.5,5.0,8,2\n2024-03-05 08:00:00,2,4,55,2.5,4,0\n2024-03-05 08:15:00,1,6,58,4,5,1\n"
			+ "2024-03-05 08:15:00,2,3,57,2,3,0\n2024-03-05 09:45:00,1,7,62,4.5,7,0\n";

	@Test
	void hd125LogBecomesQuarterHourTalliesPerLane() throws Exception {
		File in = ConverterTestSupport.write(dir, "wx.log", HD125);
		WavetronixHD125TextConverter c = new WavetronixHD125TextConverter();
		assertTrue(c.canConvert(in));
		File out = ConverterTestSupport.convertToFile(c, in, dir);
		assertEquals("WX1_20240305_0800.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals("HD42", data.header.S.SN.values.get(0));
		assertEquals(15, data.header.T.TD.minutes);
		assertEquals(2, data.header.T.TC.numberOfClasses);
		// Only the quarters the log holds: four at 08:00 and 08:15, one at 09:45.
		assertEquals(5, data.numberOfTallies());
		VehicleTallyRec first = data.tallies().get(0);
		assertEquals(10, first.trafficmonitoring.totalMotorized);
		assertEquals(60.5, first.trafficmonitoring.avgSpeedKph);
		// The row's last field, 2, lands at class index 1.
		assertEquals(2, first.countsVehType.get(1));
		VehicleTallyRec last = data.tallies().get(4);
		// Period is the quarter within its hour counted from 1, so 09:45 gives 45 / 15 + 1 = 4.
		assertEquals("1 4 7", last.channelID + " " + last.period + " " + last.trafficmonitoring.totalMotorized);
	}

	@Test
	void hd125NeedsBothVersionLinesAndTenLines() throws Exception {
		WavetronixHD125TextConverter c = new WavetronixHD125TextConverter();
		// The first input lacks the FirmwareVersion line. The second keeps only the five header
		// lines and two data rows, seven lines in all, short of the ten lines required.
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "a.log", HD125.replace("FirmwareVersion", "Firmware"))));
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "b.log", HD125.substring(0, HD125.indexOf("2024-03-05 08:15")))));
	}

	@Test
	void setupFileGivesStationLanesAndPosition() throws Exception {
		File in = ConverterTestSupport.write(dir, "site.ssc", "FileVersion=1\nFirmwareVersion=2.3\nSerialNumber=HD42\nStationID=WX1\n"
				+ "Description=Main St\nLatitude=-33.5\nLongitude=151.2\nLaneCount=2\nLane1Direction=Northbound\nLane2Direction=S\nLane2Description=kerb\n");
		WavetronixSSCTextConverter c = new WavetronixSSCTextConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);
		assertEquals("WX1", data.header.S.SI.getValue());
		assertEquals("Main St", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals(-33.5, data.header.S.SG.point.lat);
		assertEquals("n", data.header.S.getChannel(1).to1.getDir().name());
		assertEquals("s", data.header.S.getChannel(2).to1.getDir().name());
		// This input has ten lines but lacks the other setup lines, so line count alone is not
		// enough.
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "site.txt", "FileVersion=1\n1\n2\n3\n4\n5\n6\n7\n8\n9\n")));
	}

	@Test
	void mndotExportBinsClassesAndSpeedsPerLane() throws Exception {
		File in = ConverterTestSupport.write(dir, "0042mndot.txt", "LaneCount 2\nSpeedBinCount 2\nSpeedBoundaries 30 60\nClassBinCount 2\n"
				+ "ClassBoundaries 20 40\nData Format\ndtTimeStamp,byteLaneNum,u16IntervalDuration,u32Volume,dblAvgSpeed,dblAvgOccupancy,binTypeCount\nData\n"
				+ "2024/03/05 08:00:00.000,0,900,10,30,5.5,2,1,2,7,3,2,2,4,6\n2024/03/05 08:15:00.000,1,900,4,50,2,2,1,2,4,0,2,2,1,3\n");
		WavetronixMnDOTTextConverter c = new WavetronixMnDOTTextConverter();
		assertTrue(c.canConvert(in));
		File out = ConverterTestSupport.convertToFile(c, in, dir);
		// The station comes from the digits leading the file name, read as a number, so 0042
		// becomes 42.
		assertTrue(out.getName().startsWith("42_20240305_0800"));
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(15, data.header.T.TS.numberOfBins);
		assertEquals(2, data.numberOfTallies());
		// Lane numbers in the export start at 0, so byteLaneNum 0 maps to channel 1, and the 08:00
		// interval is period 1.
		VehicleTallyRec lane0 = data.tallies().stream().filter(t -> t.channelID == 1 && t.period == 1).findFirst().get();
		assertEquals(10, lane0.trafficmonitoring.totalMotorized);
		// Average speed in the export is mph; 30 × 1.609344 ≈ 48.28 kph.
		assertEquals(48.28, lane0.trafficmonitoring.avgSpeedKph, 0.01);
		assertEquals(3, lane0.countsVehType.get(1));
		VehicleTallyRec lane1 = data.tallies().stream().filter(t -> t.channelID == 2 && t.period == 2).findFirst().get();
		assertEquals(4, lane1.trafficmonitoring.totalMotorized);

		// One-minute intervals share a five-minute tally, which counts them all.
		File minutes = ConverterTestSupport.write(dir, "0043mndot.txt", java.nio.file.Files.readString(in.toPath()).replace(",900,", ",60,").replace("08:15", "08:01").replace(",1,60,", ",0,60,"));
		assertEquals(14, ConverterTestSupport.read(ConverterTestSupport.convertToFile(c, minutes, dir)).tallies().get(0).trafficmonitoring.totalMotorized);
	}
}
