/*
 * Checks three Metrocount converters: trigger listings, vehicle listings and the binary EC header.
 * The text inputs are fixed-width tables under a Site line that carries the station ID in
 * brackets. ec() builds a 120-byte little-endian EC header. The tests check the header, channels
 * and times of each result, and that a column line off by one space, a wrong extension, a bad
 * signature or a malformed number is refused.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetrocountConvertersTest {
	@TempDir
	File dir;

	/**
	 * The two later triggers both carry the stamp 09:59:59.999, which sets the end time but not
	 * their own times.
	 */
	static final String TRIGGERS = "Site: Main Rd [MC101] north of Oak\n\n"
			+ "DS Trig Num YYYY-MM-DD hh:mm:ss.sss Dr Ln  In     GapX Sn Raw    Div    Adj\n"
			+ "01 00000001 2024-03-05 08:00:00.000  A  0  A1    0.000  1  12   1.00   1.00\n"
			+ "01 00000002 2024-03-05 08:00:00.100  A  1  B1    0.000  1  12   1.00   1.00\n"
			+ "01 00000003 2024-03-05 09:59:59.999  A  0  A2    0.250  1  12   1.00   1.00\n"
			+ "01 00000004 2024-03-05 09:59:59.999  B  1  B2    1.500\n"
			+ "In total 4 triggers\n";

	/**
	 * Num is hexadecimal, so 0000000B is vehicle 11.
	 */
	static final String VEHICLES = "Site: Main Rd [MC202]\n"
			+ "DS Veh  Num YYYY-MM-DD hh:mm:ss.sss Dr Ln Cl Ax  Speed  Wbase\n"
			+ "01 0000000A 2024-03-05 08:00:01.250  A  0  1  2   54.2   2.70\n"
			+ "01 0000000B 2024-03-05 08:10:00.000  B  1  3  3   61.0   5.10\n"
			+ "01 0000000C 2024-03-05 09:05:30.500  A  0  1  2   48.0   2.60\n";

	static String time(long t) {
		return RawFmtUtils.ISO8601_MSECS_format(t);
	}

	@Test
	void convertsTriggersRunningGapXTimesPerLane() throws Exception {
		File in = ConverterTestSupport.write(dir, "trig.txt", TRIGGERS);
		assertTrue(new MetrocountIndEventConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new MetrocountIndEventConverter(), in, dir);

		assertEquals("MC101", data.header.S.SI.getValue());
		// Channel IDs are the Ln values as given, starting at 0.
		assertEquals(List.of(0, 1), data.header.getAllChannels().stream().map(c -> c.getChannelID()).toList());
		// Later triggers of a lane add their GapX to the lane's running time, not their own stamps.
		assertEquals(List.of("2024-03-05T08:00:00.000", "2024-03-05T08:00:00.100", "2024-03-05T08:00:00.250", "2024-03-05T08:00:01.600"),
				data.observations().stream().map(v -> time(v.getTime())).toList());
		assertEquals(List.of(0, 1, 0, 1), data.observations().stream().map(v -> v.getChannel()).toList());
		assertEquals("2024-03-05T09:59:59.999", time(data.header.S.SR.getEndTime()));
	}

	@Test
	void convertsAVehicleListing() throws Exception {
		File in = ConverterTestSupport.write(dir, "veh.txt", VEHICLES);
		assertTrue(new MetrocountIndVehicleConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new MetrocountIndVehicleConverter(), in, dir);

		assertEquals("MC202", data.header.S.SI.getValue());
		assertEquals(3, data.numberOfObservations());
		VehicleRec v = data.observations().get(1);
		assertEquals(1, v.getChannel());
		assertEquals(11, v.id);
		assertEquals(3, v.otherClassifications.vclassType[0]);
		assertEquals(3, v.naxles);
		assertEquals(61.0, v.speedKph);
		assertEquals(5.1, v.wheelbaseMeters);
		// Start and end are the first and last vehicle times, not rounded to the hour.
		assertEquals("2024-03-05T08:00:01.250 2024-03-05T09:05:30.500", time(data.header.S.SR.getStartTime()) + " " + time(data.header.S.SR.getEndTime()));
	}

	static byte[] ec(String signature) {
		// The whole 120-byte array is returned, so the file has zero padding after the last field
		// written.
		ByteBuffer bb = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
		// 2024-03-05 08:00 to 2024-03-12 08:00, two lanes north and south.
		bb.put(signature.getBytes(StandardCharsets.US_ASCII)).put((byte) 3).putInt(1709625600).putInt(1710230400);
		bb.put((byte) 2).put(new byte[] { 1, 5, 0, 0, 0, 0, 0, 0 });
		// Each text field is padded with zeros to its fixed width of 12, 12 and 40 bytes.
		bb.put(Arrays.copyOf("MC303".getBytes(), 12)).put(Arrays.copyOf("SN4711".getBytes(), 12)).put(Arrays.copyOf("Main Rd north of Oak".getBytes(), 40));
		bb.putInt(1234).putShort((short) 412);
		return bb.array();
	}

	@Test
	void convertsTheEc0Header() throws Exception {
		File in = ConverterTestSupport.write(dir, "site.ec0", ec("EC0"));
		assertTrue(new MetrocountEC0VehicleConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new MetrocountEC0VehicleConverter(), in, dir);

		assertEquals("MC303", data.header.S.SI.getValue());
		assertEquals(List.of("SN4711"), data.header.S.SN.values);
		assertEquals("2024-03-05T08:00:00.000 2024-03-12T08:00:00.000", time(data.header.S.SR.getStartTime()) + " " + time(data.header.S.SR.getEndTime()));
		assertEquals("Main Rd north of Oak", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals(ChannelDirEnum.s, data.header.S.getChannel(2).to1.getDir());
		// An EC header file holds no vehicles and no tallies.
		assertEquals(0, data.numberOfObservations() + data.numberOfTallies());
		// The header is also a job of its own, for .ec1 and .ec2 files alike.
		RawTrafficDataHeader header = new MetrocountEC0VehicleConverter().convertHeader(ConverterTestSupport.write(dir, "site.EC2", ec("EC2")));
		assertEquals(2, header.getNumberOfChannels());
	}

	@Test
	void refusesHeaderLinesOffByASpaceAndWrongContent() throws Exception {
		// The column line must match with its exact spacing; one missing space is enough for a
		// refusal.
		assertFalse(new MetrocountIndEventConverter().canConvert(ConverterTestSupport.write(dir, "t.txt", TRIGGERS.replace("Ln  In", "Ln In"))));
		assertFalse(new MetrocountIndVehicleConverter().canConvert(ConverterTestSupport.write(dir, "v.txt", VEHICLES.replace("Veh  Num", "Veh Num"))));
		// The extension is checked as well as the signature, so .ec3 is refused even though the
		// bytes start with EC0.
		assertFalse(new MetrocountEC0VehicleConverter().canConvert(ConverterTestSupport.write(dir, "site.ec3", ec("EC0"))));

		ConverterException e = assertThrows(ConverterException.class,
				() -> ConverterTestSupport.convert(new MetrocountEC0VehicleConverter(), ConverterTestSupport.write(dir, "x.ec1", ec("ABC")), dir));
		assertTrue(e.getMessage().contains("Not a Metrocount EC file"), e.getMessage());
		e = assertThrows(ConverterException.class,
				() -> ConverterTestSupport.convert(new MetrocountIndVehicleConverter(), ConverterTestSupport.write(dir, "bad.txt", VEHICLES.replace("61.0", "61,0")), dir));
		assertTrue(e.getMessage().contains("Vehicle line could not be read"), e.getMessage());
	}
}
