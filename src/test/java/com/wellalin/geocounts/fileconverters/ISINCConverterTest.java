/*
 * Checks the ISINC binary converter against files built in memory. file() writes a little-endian
 * header made of the format number, the year and five date-time bytes, then appends records packed
 * field by field by vehicle(). The tests cover the default conversion with its 13-hour shift and
 * error counts, format 502 with air temperature read in US units, and the rule on file names and
 * formats. The site ID comes from the name's extension.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ISINCConverterTest {
	@TempDir
	File dir;

	/** A file of the format, starting 2024-03-05 08:00:00, holding the bytes of the records. */
	static byte[] file(int format, byte[]... records) {
		// 200 bytes holds the 9-byte header and the records used here; copyOf keeps only the
		// written bytes, so the file ends after the last record.
		ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short)format).putShort((short)2024).put(new byte[]{3, 5, 8, 0, 0});
		for (byte[] r : records) b.put(r);
		return Arrays.copyOf(b.array(), b.position());
	}

	/** A vehicle record: metric tenths of kph and metres, tens of kg; the temperature only when not null. */
	static byte[] vehicle(long ms, int lane, int id, int speed, int length, int vclass, int axles, int weight, int wheelbase, Integer temp) {
		ByteBuffer b = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
		// The second byte equals the bytes that follow it: 19 in the 21-byte record, and 20 when
		// the temperature byte is added.
		b.put((byte)0xA5).put((byte)(temp == null ? 19 : 20)).putInt((int)ms).put((byte)lane).putInt(id)
				.putShort((short)speed).putShort((short)length).put((byte)vclass).put((byte)axles)
				.putShort((short)weight).putShort((short)wheelbase);
		if (temp != null) b.put(temp.byteValue());
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	void convertsVehiclesOfTwoLanesShiftedByTheTimeOffset() throws Exception {
		// The two loose bytes between records are skipped and counted. The third vehicle, at
		// 1,800,000 ms or 30 minutes, is reported as a logic error and is not kept, so two
		// vehicles remain.
		File in = ConverterTestSupport.write(dir, "12345678.901", file(501,
				vehicle(1_500, 1, 7, 523, 46, 1, 2, 130, 27, null),
				new byte[]{0, 0x11},
				vehicle(1_200_000, 2, 8, 881, 125, 3, 3, 1850, 84, null),
				vehicle(1_800_000, 1, 9, 500, 40, 1, 1, 100, 0, null)));
		assertTrue(new ISINCConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new ISINCConverter(), in, dir);

		assertEquals("901", data.header.S.SI.getValue());
		assertEquals("austroads94", data.header.T.TC.name);
		assertEquals(2, data.header.getNumberOfChannels());
		// 13 hours are added by default; the end is rounded up to the next hour.
		assertEquals("2024-03-05T21:00:00.000", time(data.header.S.SR.getStartTime()));
		assertEquals("2024-03-05T22:00:00.000", time(data.header.S.SR.getEndTime()));
		// The first logic error is stamped at 08:30 plus 13 hours, the time of the third record.
		assertEquals("1 recoverable errors. Bytes skipped: 2 1 logic errors converting to vehicle. First at 2024-03-05T21:30:00.000", data.header.F.FE);
		assertFalse(data.header.VV.hasField(VehicleFieldsEnum.tempair));
		assertEquals(2, data.numberOfObservations());
		VehicleRec truck = data.observations().get(1);
		// 1,200,000 ms is 20 minutes after 08:00; adding 13 hours gives 21:20.
		assertEquals("2024-03-05T21:20:00.000", time(truck.getTime()));
		assertEquals(2, truck.getChannel());
		assertEquals(8, truck.id);
		// Stored tenths and tens scale back: 881 gives 88.1 kph, 125 gives 12.5 m, 1850 gives
		// 18500 kg and 84 gives 8.4 m.
		assertEquals(88.1, truck.speedKph, 1e-9);
		assertEquals(12.5, truck.lengthMeters, 1e-9);
		assertEquals(18500, truck.massKg, 1e-9);
		assertEquals(8.4, truck.wheelbaseMeters, 1e-9);
		assertEquals(3, truck.naxles);
		assertEquals(3, truck.otherClassifications.vclassType[0]);
	}

	@Test
	void format502CarriesAirTemperatureAndUSUnitsConvertToMetric() throws Exception {
		File in = ConverterTestSupport.write(dir, "12345678.902", file(502, vehicle(0, 1, 1, 300, 150, 1, 2, 400, 90, 68)));
		ISINCConverter c = new ISINCConverter();
		assertTrue(c.canConvert(in));
		geocounts.GeoCountsRawFileConverterOptions options = c.createOptions();
		options.metricOrUSCustomary = false;
		// With these options the record at 0 ms stays at 08:00:00, without the 13-hour shift of
		// the default.
		options.setNative("B", 0);
		RawTrafficData data = ConverterTestSupport.convert(c, in, dir, options);

		assertTrue(data.header.VV.hasField(VehicleFieldsEnum.tempair));
		VehicleRec v = data.observations().get(0);
		assertEquals("2024-03-05T08:00:00.000", time(v.getTime()));
		assertEquals(20.0, v.tempAirC, 1e-9);
		// In US units 300 tenths is 30 mph, times 1.609344 gives 48.28032 kph; 150 tenths is 15
		// ft, or 4.572 m; 400 tens is 4000 lb, or 1814.36948 kg; and 68 F becomes 20 C.
		assertEquals(48.28032, v.speedKph, 1e-9);
		assertEquals(4.572, v.lengthMeters, 1e-9);
		assertEquals(1814.36948, v.massKg, 1e-9);
	}

	@Test
	void onlyTwelveCharacterNamesOfAKnownFormatAreAccepted() throws Exception {
		byte[] data = file(501, vehicle(0, 1, 1, 300, 150, 1, 2, 400, 90, null));
		// Eight characters before the dot plus a three-digit extension make twelve; this name has
		// only eleven.
		assertFalse(new ISINCConverter().canConvert(ConverterTestSupport.write(dir, "1234567.901", data)));
		data[0] = (byte)0xF7; // format 503
		// The name here is valid, so the refusal comes from the format number alone.
		assertFalse(new ISINCConverter().canConvert(ConverterTestSupport.write(dir, "12345678.903", data)));
	}

	static String time(long t) {
		return geocounts.traffic.formats.RawFmtUtils.ISO8601_MSECS_format(t);
	}
}
