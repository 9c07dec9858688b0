/*
 * Checks the Mikros vehicle-log reader end to end. A small semicolon-delimited sample is written
 * to a temporary directory and converted through ConverterTestSupport. The resulting header,
 * vehicle records and hourly tallies are then compared field by field. The same text also drives
 * the MXL converter, which differs in the file extension it accepts, and two broken variants check
 * the errors conversion raises.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MikrosXTXConverterTest {
	@TempDir
	File dir;

	static final String XTX = "# sample\nCLIENT;K12\nLANES;2\nWEIGHTS;1\n"
			+ "S;2024-03-05 08:00;1;60;0 1 0 1\n"
			+ "V;2024-03-05 08:10:01.250;1;1;54.2;4.6;2;12.5;2.7;800 700\n"
			+ "V;2024-03-05 08:40:00.000;2;3;61.0;9.8;2;13.0;5.1;3000 4200\n"
			+ "V;2024-03-05 09:05:30.500;1;1;48.0;4.4;2;;2.6;750 650\n";

	@Test
	void convertsXtxVehiclesIntoHourlyTallies() throws Exception {
		File in = ConverterTestSupport.write(dir, "count.xtx", XTX);
		assertTrue(new MikrosXTXConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new MikrosXTXConverter(), in, dir);

		assertEquals("K12", data.header.S.SI.getValue());
		assertEquals(2, data.header.getNumberOfChannels());
		assertTrue(data.header.VV.hasField(VehicleFieldsEnum.mass) && data.header.VV.hasField(VehicleFieldsEnum.tempair));
		VehicleRec v = data.observations().get(1);
		assertEquals(2, v.getChannel());
		// 7200 is the sum of this vehicle's two axle masses, 3000 and 4200.
		assertEquals(7200, v.massKg);
		assertEquals(3, v.otherClassifications.vclassType[0]);
		assertEquals(13.0, v.tempAirC);
		assertEquals(4200, v.axles.get(1).amassKg);
		assertEquals("austroads94 10kph", data.header.T.TC.name + " " + data.header.T.TS.name);
		assertTrue(Double.isNaN(data.observations().get(2).tempAirC));
		// Hours 08 and 09 on both channels; 61 kph falls in the 60 to 70 kph bin.
		assertArrayEquals(new int[] { 1, 1, 1, 0 }, data.tallies().stream().mapToInt(t -> t.trafficmonitoring.totalMotorized).toArray());
		// Tally 1 is hour 08 on channel 2, as the order of the totals above shows, and index 3
		// counts its class-3 vehicle.
		assertEquals(1, data.tallies().get(1).countsVehType.get(3));
		// 61 kph divided by the 10 kph bin width gives bin index 6.
		assertEquals(1, data.tallies().get(1).countsSpeed[6]);
		// The recorded start is the first vehicle's time, not the 08:00 of the S line.
		assertEquals("2024-03-05T08:10:01.250", RawFmtUtils.ISO8601_MSECS_format(data.header.S.SR.getStartTime()));
	}

	@Test
	void convertsMxlThroughTheSameReader() throws Exception {
		File in = ConverterTestSupport.write(dir, "COUNT.MXL", XTX);
		assertTrue(new MikrosMXLConverter().canConvert(in));
		assertFalse(new MikrosXTXConverter().canConvert(in));
		assertEquals(3, ConverterTestSupport.convert(new MikrosMXLConverter(), in, dir).numberOfObservations());
	}

	@Test
	void refusesFilesWithoutVehiclesOrWithUnreadableLines() throws Exception {
		File summariesOnly = ConverterTestSupport.write(dir, "empty.xtx", "CLIENT;K12\nLANES;1\nS;2024-03-05 08:00;1;60;0 1\n");
		ConverterException e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new MikrosXTXConverter(), summariesOnly, dir));
		assertTrue(e.getMessage().startsWith("No data found in file"), e.getMessage());

		File badAxles = ConverterTestSupport.write(dir, "bad.xtx", XTX.replace("2.7;800 700", "2.7;800"));
		e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new MikrosXTXConverter(), badAxles, dir));
		assertTrue(e.getMessage().contains("Line 6 could not be read"), e.getMessage());
	}
}
