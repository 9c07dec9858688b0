/*
 * Golden-data checks for four traffic-counter converters, each fed a small input built inside the
 * test. The inputs are a Viper binary file (plain and deflated), an M660 text tally, an M660
 * binary class tally and an M660 vehicle-by-vehicle text file. Each test writes its input into the
 * JUnit temp directory through ConverterTestSupport, asserts canConvert, converts, and compares
 * header fields, observations and per-hour, per-channel tallies with values traced from the
 * inputs. The last test feeds each converter wrong names, wrong content or broken structure.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViperGoldenRiverTest {
	@TempDir
	File dir;

	/**
	 * Reference instant in epoch milliseconds; the binary builders write it directly and offset
	 * vehicle times from it.
	 */
	static final long T0 = 1709622000000L; // 2024-03-05 07:00

	/**
	 * The %s is filled with the FORMAT value, so the tally and vehicle-by-vehicle texts share one
	 * site, location, grid reference, instrument, two-hour span and channel directions.
	 */
	static final String HEADER = "* BEGIN\n* FORMAT = %s\n* SITE = 0042\n* LOCATION = Main Road\n* GRID REF = TQ123456\n"
			+ "* INSTRUMENT = M660-77\n* START = 05/03/2024 07:00\n* STOP = 05/03/2024 09:00\n* CHANNEL 1 = N\n* CHANNEL 2 = S\n";

	/**
	 * Each data row is date, time, channel, total, four speed-bin counts, then three length-class
	 * counts; the first row's speeds 1+2+3+4 add up to its total of 10. The blank line between the
	 * two hours must not break parsing.
	 */
	static final String TALLY = String.format(HEADER, "TALLY") + "* SPEED BINS = 0,20,40,60\n* LENGTH BINS = 0,5.2,11.5\n* END\n"
			+ "05/03/2024,07:00,1,10,1,2,3,4,7,2,1\n05/03/2024,07:00,2,6,0,1,5,0,5,1,0\n\n"
			+ "05/03/2024,08:00,1,4,0,0,4,0,4,0,0\n05/03/2024,08:00,2,3,1,1,1,0,2,0,1\n";

	/**
	 * Three vehicles: lane 1 in the first hour, lane 2 in the first hour, lane 1 in the second
	 * hour; the last field of each row is the class the tallies are checked against.
	 */
	static final String VBV = String.format(HEADER, "VBV") + "* END\n"
			+ "05/03/2024,07:10:05,1,62.5,4.4,2,1\n05/03/2024,07:50:00,2,48,12.1,3,4\n05/03/2024,08:20:30,1,55,4.1,2,1\n";

	@Test
	void convertsViperBinaryWithTwoLanes() throws Exception {
		// The same vehicles run through both the uncompressed and the deflate-compressed
		// extensions, so one set of expected values covers both paths.
		for (String ext : new String[] { "vbv2u", "vbv2c" }) {
			File in = ConverterTestSupport.write(dir, "site." + ext, viper(ext.equals("vbv2c")));
			assertTrue(new ViperConverter().canConvert(in));
			// Each pass gets its own output directory so the second conversion cannot meet the
			// first one's files.
			File out = new File(dir, ext);
			out.mkdir();
			RawTrafficData data = ConverterTestSupport.convert(new ViperConverter(), in, out);

			assertEquals("901", data.header.S.SI.getValue());
			assertEquals("Hume Hwy", ConverterTestSupport.label(data, StationLabelElementField.description));
			ChannelData ch1 = data.header.S.getChannel(1), ch2 = data.header.S.getChannel(2);
			// Direction texts "N" and "Southbound" must both reduce to the short codes n and s,
			// and lane codes follow the physical lane bytes written after each logical lane.
			assertEquals("n 1 s 2", ch1.to1.getDir() + " " + ch1.to1.lane.getCode() + " " + ch2.to1.getDir() + " " + ch2.to1.lane.getCode());
			assertTrue(data.header.VV.fields.containsAll(List.of(VehicleFieldsEnum.vehicleid, VehicleFieldsEnum.tempsurf, VehicleFieldsEnum.qc, VehicleFieldsEnum.mass)));
			assertEquals(3, data.numberOfObservations());
			VehicleRec truck = data.observations().get(1);
			assertEquals(2, truck.getChannel());
			// Speed is stored in tenths, so 812 becomes 81.2; mass is the sum of axle weights in
			// 10 kg units, 3 × 300 × 10 = 9000.
			assertEquals(81.2, truck.speedKph);
			assertEquals(9000, truck.massKg);
			// The spacings 420 cm and 130 cm give a 5.5 m wheelbase as their sum, and the axle
			// list starts with 0.0 for the front axle.
			assertEquals(5.5, truck.wheelbaseMeters);
			assertEquals(Arrays.asList(0.0, 4.2, 1.3), truck.axles.stream().map(a -> a.aspaceMeters).toList());
			// The surface temperature is written as 215 for every vehicle and read back in tenths.
			assertEquals(21.5, truck.tempSurfaceC);
			assertEquals(4, truck.qc);
			assertEquals(1002, truck.id);
			// Hours 07 and 08 on both lanes.
			assertArrayEquals(new int[] { 1, 1, 1, 0 }, totals(data));
			// Tally index 1 is the first hour on lane 2, which holds only the class 9 truck.
			assertEquals(1, data.tallies().get(1).countsVehType.get(9));
		}
	}

	@Test
	void convertsM660TextTallies() throws Exception {
		File in = ConverterTestSupport.write(dir, "0042I001.TXT", TALLY);
		assertTrue(new GRM660Decoder().canConvert(in));
		File prn = ConverterTestSupport.convertToFile(new GRM660Decoder(), in, dir);
		RawTrafficData data = ConverterTestSupport.read(prn);

		// The station is named in the file name only.
		assertEquals("0042_20240305_0700.prn", prn.getName());
		assertEquals(List.of("M660-77"), data.header.S.SN.values);
		assertEquals("TQ123456", ConverterTestSupport.label(data, StationLabelElementField.mapref));
		// The length bins 0, 5.2 and 11.5 give three classes, the last open-ended.
		assertEquals("1:0-5.2m 2:5.2-11.5m 3:11.5m+", ConverterTestSupport.label(data, StationLabelElementField.TC));
		assertEquals("2024-03-05T07:00:00.000 2024-03-05T09:00:00.000", time(data.header.S.SR.getStartTime()) + " " + time(data.header.S.SR.getEndTime()));
		assertEquals("n s", data.header.S.getChannel(1).to1.getDir() + " " + data.header.S.getChannel(2).to1.getDir());
		// The speed bins 0, 20, 40 and 60 give four bins 20 kph apart.
		assertEquals(4, data.header.T.TS.numberOfBins);
		assertEquals(20, data.header.T.TS.stepKph);
		assertEquals(3, data.header.T.TC.numberOfClasses);
		assertArrayEquals(new int[] { 10, 6, 4, 3 }, totals(data));
		VehicleTallyRec first = data.tallies().get(0);
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, first.countsSpeed);
		// Class counts are stored from index 1, so index 0 stays 0 ahead of the row's 7, 2, 1.
		assertArrayEquals(new int[] { 0, 7, 2, 1 }, first.countsVehType.toArray());
		// Tallies are ordered by hour, then channel, so index 3 is the second hour on channel 2.
		assertEquals("2024-03-05T08:00:00.000", time(data.tallies().get(3).getTime()));
	}

	@Test
	void convertsM660BinaryClassTallies() throws Exception {
		File in = ConverterTestSupport.write(dir, "0042I002.BIN", m660Binary());
		assertTrue(new GR660BinaryDecoder().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new GR660BinaryDecoder(), in, dir);

		assertEquals("0042", data.header.S.SI.getValue());
		assertEquals("Main Road", ConverterTestSupport.label(data, StationLabelElementField.pathname));
		assertEquals("eur6", data.header.T.TC.name);
		// Channels in this format are numbered from 0, unlike the 1-based channels of the other
		// converters.
		assertEquals("e w", data.header.S.getChannel(0).to1.getDir() + " " + data.header.S.getChannel(1).to1.getDir());
		// Each total is the sum of that tally's six class counts, e.g. 10+5+3+2+1+0 = 21.
		assertArrayEquals(new int[] { 21, 7, 6, 0 }, totals(data));
		assertArrayEquals(new int[] { 0, 10, 5, 3, 2, 1, 0 }, data.tallies().get(0).countsVehType.toArray());
		// The end time is two hours after T0, matching the two hours the binary header declares.
		assertEquals("2024-03-05T07:00:00.000 2024-03-05T09:00:00.000", time(data.header.S.SR.getStartTime()) + " " + time(data.header.S.SR.getEndTime()));
	}

	@Test
	void convertsM660VehicleByVehicle() throws Exception {
		File in = ConverterTestSupport.write(dir, "0042A003.TXT", VBV);
		assertTrue(new GRM660VBVConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new GRM660VBVConverter(), in, dir);

		assertEquals("0042", data.header.S.SI.getValue());
		assertEquals("eur6", data.header.T.TC.name);
		assertEquals(3, data.numberOfObservations());
		assertEquals("2024-03-05T07:50:00.000", time(data.observations().get(1).getTime()));
		assertEquals(12.1, data.observations().get(1).lengthMeters);
		assertArrayEquals(new int[] { 1, 1, 1, 0 }, totals(data));
		// Tally index 1 is the first hour on channel 2, whose only vehicle has class 4.
		assertEquals(1, data.tallies().get(1).countsVehType.get(4));
	}

	@Test
	void refusesOtherKindsOfFile() throws Exception {
		// Only the name/bytes overload is used here; an extension of .vbv is refused whatever the
		// bytes.
		assertFalse(new ViperConverter().canConvert("site.vbv", new byte[4]));
		File notViper = ConverterTestSupport.write(dir, "bad.vbv2u", "VBV1xxxx".getBytes());
		// The extension passes, but the "VBV1" magic must make conversion fail with
		// ConverterException, not yield data.
		assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new ViperConverter(), notViper, dir));

		GR660BinaryDecoder binary = new GR660BinaryDecoder();
		assertFalse(binary.canConvert("0042A002.BIN", m660Binary()));
		assertFalse(binary.canConvert("0042I002.TXT", m660Binary()));
		assertFalse(binary.canConvert("0042I002.BIN", TALLY.getBytes()));
		assertFalse(binary.canConvert("0042I002.BIN", new byte[0]));

		List<String> tally = List.of(TALLY.split("\n")), vbv = List.of(VBV.split("\n"));
		assertFalse(new GRM660Decoder().canConvert("0042A003.TXT", vbv));
		assertFalse(new GRM660VBVConverter().canConvert("0042I001.TXT", tally));
		assertFalse(new GRM660VBVConverter().canConvert("0042I003.TXT", vbv));
		// Removing the header terminator passes through canConvert's name check but must make
		// conversion throw.
		File noEnd = ConverterTestSupport.write(dir, "0042I009.TXT", TALLY.replace("* END\n", ""));
		assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new GRM660Decoder(), noEnd, dir));
	}

	static int[] totals(RawTrafficData data) {
		// One total per tally, in tally order, which the tests compare against hour-by-channel
		// sequences.
		return data.tallies().stream().mapToInt(t -> t.trafficmonitoring.totalMotorized).toArray();
	}

	static String time(long t) {
		return RawFmtUtils.ISO8601_MSECS_format(t);
	}

	/** Site 901 "Hume Hwy", logical lanes 1 (N, lane 1) and 2 (S, lane 2), surface temperature, three vehicles. */
	static byte[] viper(boolean compressed) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// close() must run before toByteArray so the deflater writes its final block; otherwise
		// the compressed file would be truncated.
		DataOutputStream out = new DataOutputStream(compressed ? new DeflaterOutputStream(bytes) : bytes);
		// Header layout: magic, a short, site number, site text, two bytes, then two lane entries
		// of logical lane, physical lane and direction text, then the vehicle count.
		out.writeBytes("VBV2");
		out.writeShort(1);
		out.writeInt(901);
		out.writeUTF("Hume Hwy");
		out.writeByte(1);
		out.writeByte(2);
		out.writeByte(1); out.writeByte(1); out.writeUTF("N");
		out.writeByte(2); out.writeByte(2); out.writeUTF("Southbound");
		out.writeInt(3);
		vehicle(out, T0 + 600000, 1, 1001, 612, 450, 1, new int[] { 270 }, new int[] { 90, 80 }, 0);
		vehicle(out, T0 + 1800000, 2, 1002, 812, 1400, 9, new int[] { 420, 130 }, new int[] { 300, 300, 300 }, 4);
		vehicle(out, T0 + 4200000, 1, 1003, 700, 440, 1, new int[] { 260 }, new int[] { 85, 80 }, 0);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * One record per vehicle: time, logical lane, id, speed in tenths, length in cm, class, axle
	 * count taken from the weights array, spacings, weights, surface temperature and qc. The axle
	 * count must be one more than the number of spacings for the record to read back consistently.
	 */
	static void vehicle(DataOutputStream out, long time, int lane, int id, int speed10, int lengthCm, int cls, int[] spacingsCm, int[] weights10kg, int qc) throws Exception {
		out.writeLong(time);
		out.writeByte(lane);
		out.writeInt(id);
		out.writeShort(speed10);
		out.writeShort(lengthCm);
		out.writeByte(cls);
		out.writeByte(weights10kg.length);
		for (int s : spacingsCm) out.writeShort(s);
		for (int w : weights10kg) out.writeShort(w);
		out.writeShort(215);
		out.writeByte(qc);
	}

	/** Site 0042 "Main Road", channels E and W, two hours of EUR6 class counts. */
	static byte[] m660Binary() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("M660");
		out.writeUTF("0042");
		out.writeUTF("Main Road");
		out.writeLong(T0);
		out.writeByte(2);
		out.writeByte(3);
		out.writeByte(7);
		out.writeShort(2);
		for (int[] counts : new int[][] { { 10, 5, 3, 2, 1, 0 }, { 7, 0, 0, 0, 0, 0 }, { 4, 2, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } })
			for (int c : counts) out.writeShort(c);
		return bytes.toByteArray();
	}
}
