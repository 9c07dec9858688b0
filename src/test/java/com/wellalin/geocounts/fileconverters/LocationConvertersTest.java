/*
 * Checks two converters that place data by position. TrackMyRide GPS CSV gives a zip with one
 * traffic file per vehicle name, and a JPEG photo gives one file per photo. The GPS test picks
 * each file by its station ID because the order inside the zip is not assumed. The photo tests
 * show which values come from EXIF and which come from the file name.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TrackMyRide GPS CSV files and photos with a position. */
class LocationConvertersTest {
	@TempDir
	File dir;

	@Test
	void trackMyRideGivesOneFilePerVehicleDroppingRepeatsAtAStopAndKeepingAStopOverADay() throws Exception {
		// Truck 7's rows are out of order: three share one point at speed 0 and one moves at 55.
		// Van 2 only moves, so it keeps both rows and gets no station point.
		File in = ConverterTestSupport.write(dir, "gps.csv", "name,created_at_full,updated_at_full,latitude,longitude,speed\n"
				+ "Truck 7,2024-03-06 22:00:00,x,-27.47,153.03,55\n"
				+ "Truck 7,2024-03-05 08:00:00,x,-27.4698,153.0251,0\n"
				+ "Van 2,2024-03-05 09:10:00,x,-27.5,153.01,42.5\n"
				+ "Truck 7,2024-03-05 20:00:00,x,-27.4698,153.0251,0\n"
				+ "Truck 7,2024-03-06 21:00:00,x,-27.4698,153.0251,0\n"
				+ "Van 2,2024-03-05 09:20:00,x,-27.51,153.005,38\n");
		File zip = ConverterTestSupport.convertToFile(new TrackMyRideGPSCSVConverter(), in, dir);
		assertEquals("gps.csv.zip", zip.getName());
		List<RawTrafficData> files = ConverterTestSupport.readZip(zip, dir);
		assertEquals(2, files.size());
		// The station ID of each file is the vehicle name.
		RawTrafficData truck = files.get(0).header.S.SI.getValue().equals("Truck 7") ? files.get(0) : files.get(1);
		// Sorted by time: the first stop record is kept, the two after it at the same point are not.
		assertEquals(2, truck.numberOfObservations());
		VehicleRec moving = truck.observations().get(1);
		assertEquals(55, moving.speedKph);
		assertEquals(-27.47, moving.coordinate.lat);
		assertEquals(153.03, moving.coordinate.lng);
		// Stopped from 20:00 to 21:00 the next day, over a day: the stop becomes the station point.
		assertEquals(-27.4698, truck.header.S.SG.point.lat);
		assertEquals(153.0251, truck.header.S.SG.point.lng);
		RawTrafficData van = truck == files.get(0) ? files.get(1) : files.get(0);
		assertEquals(2, van.numberOfObservations());
		assertFalse(van.header.S.SG.point.isSet());
	}

	@Test
	void jpegStationFromTheNameAndPositionAndTimeFromExif() throws Exception {
		// Made with exiftool: GPS 27.4698 S 153.0251 E, taken 2024:03:05 08:30:15.
		File in = new File(dir, "ST42_20240101_1200.jpg");
		Files.copy(Paths.get("src/test/resources/counters/ST42_20240101_1200.jpg"), in.toPath());
		File out = ConverterTestSupport.convertToFile(new JPEGConverter(), in, dir);
		// The station comes from the name, but the date and time in the output name come from the
		// EXIF time, 08:30, not from the 20240101_1200 in the name.
		assertEquals("ST42_20240305_0830.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals("ST42", data.header.S.SI.getValue());
		assertEquals(-27.4698, data.header.S.SG.point.lat, 1e-9);
		assertEquals(153.0251, data.header.S.SG.point.lng, 1e-9);
		assertEquals(RawFmtUtils.ISO8601_MSECS_parse("2024-03-05T08:30:15.000"), data.header.F.FD);
	}

	@Test
	void jpegWithoutExifTakesTheTimeFromTheNameAndHasNoPosition() throws Exception {
		File in = new File(dir, "MAIN_ST_20240305_091500.JPG");
		// A 1x1 gray image written by ImageIO carries no EXIF, so only the name can give a time.
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY), "jpg", in);
		JPEGConverter c = new JPEGConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);
		// The station is the part before the date and time; 20240305 and 091500 give 09:15:00.
		assertEquals("MAIN_ST", data.header.S.SI.getValue());
		assertEquals(RawFmtUtils.ISO8601_MSECS_parse("2024-03-05T09:15:00.000"), data.header.F.FD);
		assertFalse(data.header.S.SG.point.isSet());
		// A one-byte .png is refused.
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "photo.png", new byte[] { 1 })));
	}
}
