/*
 * Checks the IRD AI count CSV converter. A file of key-value header lines and a column line,
 * followed by one vehicle per row, is converted, written to a file and read back. The first test
 * follows a good two-lane file through canConvert, conversion and reading. The second shows two
 * failures: a file without its first line is refused, and a short row stops conversion with a
 * message that names the line.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IRDAICountConverterTest {
	@TempDir
	File dir;

	static final String HEADER = "Data File,AICount_0042.csv\nSite ID,0042\nSite Name,Main Rd north of Depot St\n"
			+ "Start Time,2024-03-05 08:00:00\nEnd Time,2024-03-05 09:00:00\nLane,1,N,Northbound\nLane,2,S,Southbound\n"
			+ "Time,Lane,Class,Speed (km/h),Length (m)\n";

	@Test
	void convertsVehiclesOfTwoLanes() throws Exception {
		// The extension is upper-case .CSV, and canConvert still accepts it.
		File in = ConverterTestSupport.write(dir, "AICount_0042.CSV", HEADER
				+ "2024-03-05 08:00:01.250,1,2,52.3,4.6\n2024-03-05 08:10:04.500,2,3,61,9.8\n");
		assertTrue(new IRDAICountConverter().canConvert(in));
		File out = ConverterTestSupport.convertToFile(new IRDAICountConverter(), in, dir);
		RawTrafficData data = ConverterTestSupport.read(out);

		// The output name joins the site ID with the start date and hour: 0042, 20240305 and 0800.
		assertEquals("0042_20240305_0800.prn", out.getName());
		assertEquals("0042", data.header.S.SI.getValue());
		assertEquals("Main Rd north of Depot St", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals("s", data.header.S.getChannel(2).to1.getDir().name());
		assertEquals("2024-03-05T09:00:00.000", geocounts.traffic.formats.RawFmtUtils.ISO8601_MSECS_format(data.header.S.SR.getEndTime()));
		assertEquals(0, data.numberOfTallies());
		assertEquals(2, data.numberOfObservations());
		VehicleRec truck = data.observations().get(1);
		assertEquals(2, truck.getChannel());
		assertEquals(61, truck.speedKph);
		assertEquals(9.8, truck.lengthMeters);
		assertEquals(3, truck.otherClassifications.vclassType[0]);
	}

	@Test
	void aFileWithoutTheDataFileLineOrWithAShortRowIsRefused() throws Exception {
		// Dropping everything up to the first newline removes the Data File line, which is enough
		// for canConvert to refuse the file.
		assertFalse(new IRDAICountConverter().canConvert(ConverterTestSupport.write(dir, "a.csv", HEADER.substring(HEADER.indexOf('\n') + 1))));
		File in = ConverterTestSupport.write(dir, "b.csv", HEADER + "2024-03-05 08:00:01.250,1,2,52.3\n");
		ConverterException e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new IRDAICountConverter(), in, dir));
		assertTrue(e.getMessage().contains("line 9: a vehicle needs 5 columns, found 4"), e.getMessage());
	}
}
