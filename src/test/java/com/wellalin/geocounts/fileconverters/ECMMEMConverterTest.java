/*
 * Checks the ECM MEM converter on a binary file built in memory. The file has a header with the
 * MEM tag, the start and end times and a record count, followed by three little-endian vehicle
 * records in US customary units. The conversion writes a .prn file named from the site digits and
 * the start time, which the test reads back to check the metric values and the axles.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ECMMEMConverterTest {
	@TempDir
	File dir;

	static final long T0 = 1709276400L; // 2024-03-01 07:00:00

	/** A vehicle record: seconds after T0, lane, class, 0.1 mph, 0.1 ft, axle weights in 10 lb and spacings in 0.1 ft. */
	static void vehicle(ByteBuffer bb, int secs, int lane, int vclass, int speed, int length, int[] weights, int[] spacings) {
		// The gross weight is the sum of the axle weights in the same 10 lb units. It is stored in
		// a short, so the sum must stay under 32 768.
		int gross = 0;
		for (int w : weights) gross += w;
		// Writes whole seconds since the epoch followed by 250 ms, so every vehicle lands a
		// quarter second after its second.
		bb.putInt((int) (T0 + secs)).putShort((short) 250).put((byte) lane).put((byte) vclass).putShort((short) speed).putShort((short) length);
		// A zero byte, then the axle count, which also sets how many weights follow; there is
		// always one spacing fewer than weights.
		bb.putShort((short) gross).put((byte) 0).put((byte) weights.length);
		for (int w : weights) bb.putShort((short) w);
		for (int s : spacings) bb.putShort((short) s);
	}

	static byte[] memFile() {
		ByteBuffer bb = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		// The start is T0, the end is 90 seconds later, and the record count is 3.
		bb.put("MEM".getBytes()).put((byte) 1).put((byte) 2).put((byte) 3).putInt((int) T0).putInt((int) T0 + 90).putInt(3);
		// Vehicles are written out of time order (30, 5 and 90 s), yet the first observation is
		// still the 30 s truck.
		vehicle(bb, 30, 2, 9, 600, 650, new int[] { 1000, 1500, 1500, 1400, 1400 }, new int[] { 150, 45, 300, 40 });
		vehicle(bb, 5, 1, 2, 550, 150, new int[] { 180, 160 }, new int[] { 90 });
		vehicle(bb, 90, 1, 3, 450, 180, new int[] { 250, 200 }, new int[] { 110 });
		return java.util.Arrays.copyOf(bb.array(), bb.position());
	}

	@Test
	void convertsMemRecordsToMetricVehiclesWithAxles() throws Exception {
		File in = ConverterTestSupport.write(dir, "SITE042.mem", memFile());
		ECMMEMConverter converter = new ECMMEMConverter();
		assertTrue(converter.canConvert(in));
		File out = ConverterTestSupport.convertToFile(converter, in, dir);
		// The name comes from the digits of SITE042 and the 07:00 start.
		assertEquals("042_20240301_0700.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(UnitsUsed.SystemOfUnits.uscustomary, data.header.F.FU.units);
		assertEquals("fhwaschemef", data.header.T.TC.name);
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals("2024-03-01T07:00:00.000", RawFmtUtils.ISO8601_MSECS_format(data.header.S.SR.getStartTime()));
		assertEquals(3, data.numberOfObservations());
		VehicleRec truck = data.observations().get(0);
		assertEquals(2, truck.getChannel());
		assertEquals("2024-03-01T07:00:30.250", RawFmtUtils.ISO8601_MSECS_format(truck.getTime()));
		assertEquals(9, truck.otherClassifications.vclassType[0]);
		// 600 is 60.0 mph, or 96.56 kph; 650 is 65.0 ft, or 19.81 m.
		assertEquals(96.56, truck.speedKph, 0.01);
		assertEquals(19.81, truck.lengthMeters, 0.01);
		// The axle weights 1000 + 1500 + 1500 + 1400 + 1400 make 6800 tens of pounds, or 68 000
		// lb. The first axle's 1000 is 10 000 lb, about 4536 kg, and the 150 spacing is 15.0 ft,
		// or 4.572 m.
		assertEquals(68000 * 0.45359237, truck.massKg, 0.1);
		assertEquals(5, truck.axles.size());
		assertEquals(4536, truck.axles.get(0).amassKg, 1);
		assertEquals(4.572, truck.axles.get(1).aspaceMeters, 1e-3);
	}

	@Test
	void refusesOtherExtensionsAndEmptyFiles() throws Exception {
		ECMMEMConverter converter = new ECMMEMConverter();
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "SITE042.bin", memFile())));
		assertFalse(converter.canConvert(ConverterTestSupport.write(dir, "SITE043.mem", "")));
		// A .mem file of plain text is refused only when converted, and the reason becomes the
		// cause of the ConverterException.
		File notMem = ConverterTestSupport.write(dir, "SITE044.mem", "not a memory file");
		ConverterException e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convertToFile(converter, notMem, dir));
		assertTrue(e.getCause().getMessage().contains("Not an ECM MEM file"));
	}
}
