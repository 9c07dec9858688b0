/*
 * Checks FangRuiLidarConverter on zip archives that list vehicle image paths in a CSV. The
 * expected vehicles are built from the image names the CSV lists, whatever images the archive
 * actually holds. The zip helper writes entries from alternating name and content arguments.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FangRuiLidarConverterTest {
	@TempDir
	File dir;

	/** A zip of entries named and filled by the pairs given. */
	File zip(String name, String... entries) throws Exception {
		// Arguments come in pairs: entries[i] is the entry name and entries[i + 1] its text,
		// written with the platform's default charset.
		File f = new File(dir, name);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes());
				zos.closeEntry();
			}
		}
		return f;
	}

	@Test
	void convertsTheVehiclesNamedByTheImagesInTheCsv() throws Exception {
		// Only one image entry exists, yet all three vehicles named in the CSV are expected, so
		// vehicles come from the CSV rows.
		File in = zip("lidar.zip", "images/20240301070003500_2_61.5_12.4_5.jpg", "\u00ff\u00d8", "list.csv",
				"No,Image\n1,images/20240301070003500_2_61.5_12.4_5.jpg\n2,images/20240301070001250_1_54_4.6_2.jpg\n3,images/20240301071000000_1_40_4.2_2.jpg\n");
		FangRuiLidarConverter converter = new FangRuiLidarConverter();
		// Nothing in the converter recognises the zip: it is picked by its key.
		assertFalse(converter.canConvert(in));
		File out = ConverterTestSupport.convertToFile(converter, in, dir);
		// The output is named from the channel and start time of the earliest vehicle.
		assertEquals("1_20240301_0700.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		// The latest vehicle passes at 07:10:00.000, which is also the end of the data range.
		assertEquals("2024-03-01T07:10:00.000", RawFmtUtils.ISO8601_MSECS_format(data.header.S.SR.getEndTime()));
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals(3, data.numberOfObservations());
		// Observations are sorted by time: the 07:00:01.250 vehicle comes first, so the
		// 07:00:03.500 truck is second.
		VehicleRec truck = data.observations().get(1);
		assertEquals(2, truck.getChannel());
		assertEquals(61.5, truck.speedKph);
		assertEquals(12.4, truck.lengthMeters);
		assertEquals(5, truck.otherClassifications.vclassType[0]);
	}

	@Test
	void refusesAZipWithoutImageNames() throws Exception {
		// An image entry without any CSV listing makes conversion fail.
		File in = zip("photos.zip", "20240301070003500_2_61.5_12.4_5.jpg", "\u00ff\u00d8");
		ConverterException e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convertToFile(new FangRuiLidarConverter(), in, dir));
		assertTrue(e.getCause().getMessage().startsWith("No vehicle image names"));
	}
}
