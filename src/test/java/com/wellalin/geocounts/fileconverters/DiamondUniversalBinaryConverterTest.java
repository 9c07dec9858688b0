/*
 * Checks the Diamond universal binary converter on files built in memory with Ubf. Each file is a
 * group of setup records for the site, its equipment, its bins and its lanes, followed by count,
 * bin, vehicle or sensor records. Each test writes the bytes to a temporary .bin file, checks
 * canConvert, and converts either directly (useDirectToGC) or through the reader's own conversion.
 * Record times are offsets from the setup's 08:00 start: count records give an interval number,
 * while vehicle and pulse records give milliseconds.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.EquipmentRecords;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabels;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiamondUniversalBinaryConverterTest {
	@TempDir
	File dir;

	/** Builds a UBF file: record(type) starts a record, the other methods add its fields. */
	static class Ubf {
		/**
		 * Holds the whole file so far; only finished records are copied into it.
		 */
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		/**
		 * The record being built, or null when none is open.
		 */
		ByteBuffer rec;

		/**
		 * Closes any open record, then writes the type byte and a two-byte length placeholder that
		 * end() fills in. A record must fit in 512 bytes or the buffer overflows.
		 */
		Ubf record(int type) {
			end();
			rec = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
			rec.put((byte)type).putShort((short)0);
			return this;
		}

		Ubf u8(int... values) {
			for (int v : values) rec.put((byte)v);
			return this;
		}

		Ubf u16(int... values) {
			for (int v : values) rec.putShort((short)v);
			return this;
		}

		Ubf u32(long v) {
			rec.putInt((int)v);
			return this;
		}

		/**
		 * Writes a length byte followed by the Latin-1 bytes. Latin-1 uses one byte per character,
		 * so the length byte matches for strings of up to 255 characters.
		 */
		Ubf str(String s) {
			u8(s.length());
			rec.put(s.getBytes(StandardCharsets.ISO_8859_1));
			return this;
		}

		/**
		 * Ends the last record. Calling this again returns the same bytes, because no record is
		 * open any more.
		 */
		byte[] bytes() {
			end();
			return file.toByteArray();
		}

		private void end() {
			if (rec == null) return;
			// The length counts only the bytes after the type and length fields: a record holding
			// just its type stores 0, and one with a u8 and a u16 stores 3.
			rec.putShort(1, (short)(rec.position() - 3));
			// Only the written part of the 512-byte buffer goes into the file.
			file.write(rec.array(), 0, rec.position());
			rec = null;
		}
	}

	/** Site S042 from 2024-03-05 08:00 to 10:00 in hourly intervals, lanes 1 and 2, metric. */
	static Ubf setup(String lengthBins, int numberOfLengthBins) {
		return setup(lengthBins, numberOfLengthBins, "", 0);
	}

	static Ubf setup(String lengthBins, int numberOfLengthBins, String speedBins, int numberOfSpeedBins) {
		// Record 1 holds the site strings, the 2024-03-05 08:00 start and the 10:00 end. Record 2
		// holds an equipment string, and record 3 holds the length and speed bin names, each
		// followed by its bin count.
		Ubf u = new Ubf().record(1).str("S042").str("UNIT-X").str("2.1").str("Main Rd").str("north of Depot St")
				.u16(2024).u8(3, 5, 8, 0, 0).u16(2024).u8(3, 5, 10, 0, 0).u8(2, 0, 1).u16(60)
				.str("").str("kerb lanes").str("MAINRD").str("SN77")
				.record(2).str("C-1001")
				.record(3).str(lengthBins).u8(numberOfLengthBins).str(speedBins).u8(numberOfSpeedBins).str("").u8(0);
		// Writes one record 4 per lane, holding the lane number, 250 (which the tests expect as a
		// 2.5 m sensor spacing) and the lane name.
		for (int lane = 1; lane <= 2; lane++) u.record(4).u8(lane).u16(250).str("Lane " + lane);
		return u;
	}

	RawTrafficData convert(byte[] ubf, boolean direct) throws Exception {
		File in = ConverterTestSupport.write(dir, "S042.bin", ubf);
		DiamondUniversalBinaryConverter c = new DiamondUniversalBinaryConverter();
		assertTrue(c.canConvert(in));
		DiamondUniversalBinaryConverter.UBFOptions options = (DiamondUniversalBinaryConverter.UBFOptions)c.createOptions();
		// True converts straight to the output; false goes through the reader's own conversion.
		options.useDirectToGC = direct;
		return ConverterTestSupport.convert(c, in, dir, options);
	}

	/** Hour 0: lane 1 counted 12, lane 2 counted 7 (2 misses); hour 1: 5 and 9. */
	static Ubf counts(Ubf u) {
		// Each count record gives an interval number, its 60 minutes, the number of lanes and the
		// number of values per lane, then the values lane by lane. Record 20 holds the misses.
		return u.record(16).u32(0).u16(60).u8(2, 1).u16(12, 7)
				.record(20).u32(0).u16(60).u8(2, 1).u16(0, 2)
				.record(16).u32(1).u16(60).u8(2, 1).u16(5, 9);
	}

	@Test
	void convertsHourlyCountsOfTwoLanes() throws Exception {
		RawTrafficData data = convert(counts(setup("", 0)).bytes(), true);

		assertEquals("S042", data.header.S.SI.getValue());
		assertEquals("MAINRD", data.header.S.ST);
		// The SN list holds the record 2 equipment string twice, then the setup record's last
		// string.
		assertEquals(Arrays.asList("C-1001", "C-1001", "SN77"), data.header.S.SN.values);
		// The road, location and lane-group strings of the setup record, joined with spaces.
		assertEquals("Main Rd north of Depot St kerb lanes", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals("SLC 2 description Lane 2", label(data, 2));
		assertEquals("SEC 1 sensorspacing 2.5", equipment(data, 3));
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals(60, data.header.T.TD.minutes);
		assertEquals(4, data.numberOfTallies());
		VehicleTallyRec lane2 = data.tallies().get(1);
		assertEquals(2, lane2.channelID);
		assertEquals(7, lane2.trafficmonitoring.totalMotorized);
		// Lane 2's two misses from record 20 become its count accuracy.
		assertEquals(2, lane2.trafficmonitoring.countaccuracy);
		// Interval 1 of 60 minutes starts one hour after the 08:00 start.
		assertEquals("2024-03-05T09:00:00.000", time(data.tallies().get(3).time));
		assertEquals(9, data.tallies().get(3).trafficmonitoring.totalMotorized);
	}

	@Test
	void theReadersOwnConversionGivesHourlyTalliesAndVehicles() throws Exception {
		// A record 32 vehicle at 61 500 ms after the start lands at 08:01:01.500 on lane 2.
		RawTrafficData data = convert(counts(setup("", 0)).record(32).u32(61_500).u8(2).u16(523).u16(460).bytes(), false);

		assertEquals(Arrays.asList(12, 7, 5, 9), data.tallies().stream().map(t -> t.trafficmonitoring.totalMotorized).toList());
		assertEquals(2, data.observations().get(0).getChannel());
		assertEquals("2024-03-05T08:01:01.500", time(data.observations().get(0).getTime()));
	}

	@Test
	void lengthBinsBecomeOneVehiclePerCountSpreadOverTheHour() throws Exception {
		// Bins "MY.LEN" are unknown, so their bounds are 0, 1, 2 m: mids 0.5, 1.5 and 2.5.
		byte[] ubf = setup("MY.LEN", 3).record(18).u32(0).u16(60).u8(2, 3).u16(0, 2, 0, 1, 0, 0).bytes();
		RawTrafficData data = convert(ubf, true);

		// Length bins produce only vehicles, with no tallies and no interval, and the header
		// records the change.
		assertEquals(0, data.numberOfTallies());
		assertEquals(0, data.header.T.TD.minutes);
		assertEquals("convertlength2ivr", data.header.F.FX.changes.get(0).name);
		assertEquals(3, data.numberOfObservations());
		VehicleRec second = data.observations().get(1);
		assertEquals(1, second.getChannel());
		// The hour's two lane 1 vehicles are spread half an hour apart, so the second falls at
		// 08:30.
		assertEquals("2024-03-05T08:30:00.000", time(second.getTime()));
		assertEquals(1.5, second.lengthMeters);
		// Bins carry no speed, so speed is NaN, and the bin number counted from 1 becomes the
		// class.
		assertEquals(Double.NaN, second.speedKph);
		assertEquals(2, second.otherClassifications.vclassType[0]);
		assertEquals(0.5, data.observations().get(2).lengthMeters);
	}

	@Test
	void rawVehiclesKeepTheirMeasuredSpeedAndLength() throws Exception {
		// Speed is in 0.1 kph and length in 0.01 m: 523 gives 52.3 kph, 460 gives 4.6 m and 1250
		// gives 12.5 m.
		byte[] ubf = setup("", 0)
				.record(32).u32(61_500).u8(1).u16(523).u16(460)
				.record(34).u32(3_600_250).u8(2).u16(881).u16(1250).u8(3, 2)
				.bytes();
		RawTrafficData data = convert(ubf, true);

		assertEquals(2, data.numberOfObservations());
		VehicleRec car = data.observations().get(0), truck = data.observations().get(1);
		assertEquals(52.3, car.speedKph, 1e-9);
		assertEquals(4.6, car.lengthMeters, 1e-9);
		assertEquals(2, truck.getChannel());
		// 3 600 250 ms is one hour and 250 ms after 08:00.
		assertEquals("2024-03-05T09:00:00.250", time(truck.getTime()));
		assertEquals(12.5, truck.lengthMeters, 1e-9);
		assertEquals(3, truck.otherClassifications.vclassType[0]);
	}

	@Test
	void aFileOfTimestampsOnlyGivesOneObservationPerActivation() throws Exception {
		// Record 49 holds only a millisecond time and one byte; 1 020 ms after the start gives
		// 08:00:01.020.
		byte[] ubf = setup("", 0).record(49).u32(1_000).u8(0).record(49).u32(1_020).u8(1).bytes();
		RawTrafficData data = convert(ubf, true);

		// With no counts or measurements there is no interval and no vehicle field.
		assertEquals(0, data.header.T.TD.minutes);
		assertTrue(data.header.VV.fields.isEmpty());
		assertEquals("SLC 1 description B", label(data, 4));
		assertEquals(2, data.numberOfObservations());
		assertEquals("2024-03-05T08:00:01.020", time(data.observations().get(1).getTime()));
	}

	@Test
	void laneSensorPulsesCarryTheirActivationType() throws Exception {
		// Record 5 sets a 3.0 m spacing from 300. Each record 48 gives a time, a lane and an
		// activation type.
		byte[] ubf = setup("", 0).record(5).u8(1).u16(300)
				.record(48).u32(500).u8(2).u8(3).record(48).u32(700).u8(2).u8(9).bytes();
		RawTrafficData data = convert(ubf, true);

		assertEquals("SEC 0 sensorspacing 3.0", equipment(data, 5));
		assertFalse(data.header.VV.hasField(VehicleFieldsEnum.speed));
		assertEquals(2, data.numberOfObservations());
		// The test expects activation type 3 to give class 2 and type 9 to give class 0.
		assertEquals(2, data.observations().get(0).otherClassifications.vclassType[0]);
		assertEquals(0, data.observations().get(1).otherClassifications.vclassType[0]);
	}

	@Test
	void aTruncatedRecordEndsReadingAndIsReportedInTheFile() throws Exception {
		byte[] ubf = counts(setup("", 0)).bytes();
		// Dropping 3 bytes cuts the last count record short. Reading stops there, leaving the two
		// tallies from the first count record; the misses record adds no tallies.
		RawTrafficData data = convert(Arrays.copyOf(ubf, ubf.length - 3), true);

		assertTrue(data.header.F.FE.contains("runs past the end of the file"), data.header.F.FE);
		assertEquals(2, data.numberOfTallies());
		// A header record cut short is refused.
		ConverterException e = assertThrows(ConverterException.class, () -> convert(Arrays.copyOf(ubf, 20), true));
		assertTrue(e.getMessage().contains("runs past the end of the file"), e.getMessage());
	}

	@Test
	void speedBinsOfEachLaneReachTheTallies() throws Exception {
		// Record 17 holds two speed bins per lane: lane 1 has 3 and 1, and lane 2 has 0 and 4.
		RawTrafficData data = convert(setup("", 0, "MY.SPD", 2).record(17).u32(0).u16(60).u8(2, 2).u16(3, 1, 0, 4).bytes(), true);
		assertEquals(Arrays.asList("3,1", "0,4"), data.tallies().stream().map(t -> t.countsSpeed[0] + "," + t.countsSpeed[1]).toList());
	}

	@Test
	void onlyBinFilesWhoseFirstByteIsOneAreAccepted() throws Exception {
		byte[] ubf = counts(setup("", 0)).bytes();
		DiamondUniversalBinaryConverter c = new DiamondUniversalBinaryConverter();
		// A .BIN name in upper case followed by _1 is still accepted, while .dat is refused.
		assertTrue(c.canConvert(ConverterTestSupport.write(dir, "A.BIN_1", ubf)));
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "A.dat", ubf)));
		// The first byte is the first record's type, so 2 means the file does not open with the
		// setup record.
		ubf[0] = 2;
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "B.bin", ubf)));
	}

	/**
	 * Returns label i of the station header as its kind, scope, field and value.
	 */
	static String label(RawTrafficData data, int i) {
		StationLabels.Label l = data.header.S.SL.labels.get(i);
		return l.kind + " " + l.scope + " " + l.field + " " + l.value;
	}

	/**
	 * Returns equipment record i as its kind, channel, name and value.
	 */
	static String equipment(RawTrafficData data, int i) {
		EquipmentRecords.Rec r = data.header.S.SE.records.get(i);
		return r.kind + " " + r.channel + " " + r.name + " " + r.value;
	}

	static String time(long t) {
		return geocounts.traffic.formats.RawFmtUtils.ISO8601_MSECS_format(t);
	}
}
