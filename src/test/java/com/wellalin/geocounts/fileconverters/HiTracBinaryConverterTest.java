/*
 * Builds gzip-compressed HiTrac .tdcz data in memory and checks HiTracBinaryConverter's vehicles
 * and hourly tallies. The tdcz helper writes a text header ended by an END line and then fixed
 * binary fields per vehicle. The site is taken from the file name, which the second test leaves
 * out.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiTracBinaryConverterTest {
	@TempDir
	File dir;

	/** A .tdcz: INF block, then per vehicle offset, lane, class, status, axles, speed, length, temperature and axles. */
	static byte[] tdcz(int[][] vehicles) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// DataOutputStream writes big-endian values; the output is closed before the bytes are
		// read, so the gzip trailer is included.
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
			out.write("Site=M1\nStart=2024-03-05 08:00:00.000\nEND\n".getBytes(StandardCharsets.ISO_8859_1));
			for (int[] v : vehicles) {
				out.writeInt(v[0]);
				// Lane, class, status and axle count take one byte each. Speed, length,
				// temperature and the alternating axle weight and spacing values that follow take
				// two bytes each.
				for (int i = 1; i <= 4; i++) out.writeByte(v[i]);
				for (int i = 5; i < v.length; i++) out.writeShort(v[i]);
			}
		}
		return bytes.toByteArray();
	}

	@Test
	void decodesVehiclesWithAxlesTemperatureAndHourlyTallies() throws Exception {
		// Offsets are milliseconds from the 08:00 start: 1000, 600000 and 5400000 give 08:00:01,
		// 08:10 and 09:30.
		File in = ConverterTestSupport.write(dir, "M1_20240305.tdcz", tdcz(new int[][] {
				{ 1000, 1, 1, 0, 2, 825, 460, 185, 900, 270, 800, 0 },
				{ 600000, 2, 4, 0, 3, 700, 1020, 185, 5200, 390, 6100, 130, 6000, 0 },
				{ 5400000, 1, 1, 4, 2, 600, 440, Short.MIN_VALUE, 850, 260, 750, 0 } }));
		HiTracBinaryConverter c = new HiTracBinaryConverter();
		assertTrue(c.canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir);

		assertEquals("M1", data.header.S.SI.getValue());
		assertEquals(3, data.numberOfObservations());
		VehicleRec truck = data.observations().get(1);
		// Vehicles are numbered in file order, so the second record gets id 2.
		assertEquals(2, truck.id);
		assertEquals(2, truck.getChannel());
		// Speed 700 and temperature 185 are read as tenths: 70 km/h and 18.5 °C.
		assertEquals(70, truck.speedKph);
		assertEquals(18.5, truck.tempAirC);
		// The mass is the sum of the axle weights: 5200 + 6100 + 6000 = 17300 kg.
		assertEquals(17300, truck.massKg);
		// A spacing of 390 becomes 3.9 m between the first and second axles.
		assertEquals(3.9, truck.axles.get(1).aspaceMeters);
		assertEquals(6000, truck.axles.get(2).amassKg);
		assertEquals(4, truck.otherClassifications.vclassType[0]);
		// Hours 08 and 09 on both lanes; lane 1 has one car in each.
		assertEquals(4, data.numberOfTallies());
		assertEquals(1, data.tallies().get(2).trafficmonitoring.totalMotorized);
	}

	@Test
	void refusesAFileNameWithoutItsSite() throws Exception {
		File in = ConverterTestSupport.write(dir, "20240305.tdcz", tdcz(new int[0][]));
		ConverterException e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new HiTracBinaryConverter(), in, dir));
		// A name without a site part before the date is refused with a message naming the expected
		// pattern.
		assertTrue(e.getMessage().contains("site_name.tdcz"));
	}
}
