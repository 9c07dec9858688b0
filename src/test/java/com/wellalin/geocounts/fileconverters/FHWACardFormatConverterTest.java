/*
 * Builds fixed-width FHWA cards in memory, writes them into the temporary directory and checks
 * what FHWACardFormatConverter makes of volume, classification and per-vehicle records. The counts
 * helper produces runs of five-digit fields that c3 and c4 splice into their card templates. The
 * last test runs TMGLengthSpeedMergerConverter, which starts from a .C4 file and also reads the
 * .SPD file of the same base name beside it.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.SimpleContinuePredicate;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabels;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FHWACardFormatConverterTest {
	@TempDir
	File dir;

	/**
	 * Appends n zero-padded five-digit fields starting at first and rising by step; counts(3, 1,
	 * 1) gives "000010000200003".
	 */
	static String counts(int n, int first, int step) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(String.format("%05d", first + i * step));
		return sb.toString();
	}

	/** A volume card of California station 000123 for 2024-03-05: hour h has first + h * step vehicles. */
	static String c3(int direction, int first, int step) {
		return "3060100012" + "3" + direction + "1" + "240305" + "3" + counts(24, first, step) + "0\n";
	}

	/** A classification card for hour 08 of 2024-03-05 with the given class counts. */
	static String c4(int direction, int total, String classCounts) {
		return "C06000123" + direction + "1" + "24030508" + String.format("%05d", total) + classCounts + "\n";
	}

	@Test
	void volumeCardsOfTwoDirectionsBecomeHourlyTallies() throws Exception {
		File in = ConverterTestSupport.write(dir, "station.txt", c3(1, 10, 1) + c3(5, 20, 2));
		// Two directions on one station: direction 1 becomes a channel heading north and direction
		// 5 a north-to-south channel.
		assertTrue(new FHWACardFormatConverter().canConvert(in));
		File out = ConverterTestSupport.convertToFile(new FHWACardFormatConverter(), in, dir);
		RawTrafficData data = ConverterTestSupport.read(out);

		assertEquals("000123_20240305_0000.prn", out.getName());
		StationLabels.Label state = data.header.S.SL.labels.get(0);
		assertEquals("SLO statecode 06", state.kind + " " + state.scope + " " + state.value);
		assertEquals("n", data.header.S.getChannel(1).to1.getDir().name());
		assertEquals("n", data.header.S.getChannel(2).from.getDir().name());
		assertEquals("s", data.header.S.getChannel(2).to1.getDir().name());
		// 24 hourly tallies for each of the two channels.
		assertEquals(48, data.numberOfTallies());
		// Tallies are ordered channel by channel, so index 24 + 5 is channel 2 at hour 05, with 20
		// + 5 × 2 = 30 vehicles.
		VehicleTallyRec south5 = data.tallies().get(24 + 5);
		assertEquals(2, south5.channelID);
		assertEquals("2024-03-05T05:00:00.000", RawFmtUtils.ISO8601_MSECS_format(south5.time));
		assertEquals(30, south5.trafficmonitoring.totalMotorized);
		// The day's 24 hours end at the following midnight.
		assertEquals("2024-03-06T00:00:00.000", RawFmtUtils.ISO8601_MSECS_format(data.header.S.SR.getEndTime()));
	}

	@Test
	void classificationCardsGiveClassCountsInTheSchemeOfTheirClasses() throws Exception {
		// Thirteen class fields holding 1 to 13, whose sum 91 matches the card total.
		RawTrafficData data = ConverterTestSupport.convert(new FHWACardFormatConverter(),
				ConverterTestSupport.write(dir, "class.txt", c4(3, 91, counts(13, 1, 1))), dir);
		assertEquals("fhwaschemef", data.header.T.TC.name);
		VehicleTallyRec t = data.tallies().get(0);
		assertEquals(91, t.trafficmonitoring.totalMotorized);
		assertEquals(13, t.countsVehType.get(13));
		assertEquals(1, t.countsVehType.get(1));

		// With only four class fields followed by a blank field, the test expects a four-class
		// scheme named fhwa.
		data = ConverterTestSupport.convert(new FHWACardFormatConverter(),
				ConverterTestSupport.write(dir, "class4.txt", c4(3, 10, counts(4, 1, 1) + "     ")), dir);
		assertEquals("fhwa", data.header.T.TC.name);
		assertEquals(4, data.header.T.TC.numberOfClasses);
	}

	@Test
	void perVehicleCardsBecomeVehicles() throws Exception {
		String w = "W06000123" + "71" + "240305" + "081530" + "09" + "062" + "185" + "05\n";
		// The second vehicle is the first card with a different time and vehicle fields, which
		// makes it the later of the two observations.
		File in = ConverterTestSupport.write(dir, "pvr.txt", w + w.replace("081530", "143700").replace("09062185", "02045048").replace("05\n", "02\n"));
		RawTrafficData data = ConverterTestSupport.convert(new FHWACardFormatConverter(), in, dir);

		assertEquals("w", data.header.S.getChannel(1).to1.getDir().name());
		assertEquals(2, data.numberOfObservations());
		VehicleRec truck = data.observations().get(0);
		assertEquals("2024-03-05T08:15:30.000", RawFmtUtils.ISO8601_MSECS_format(truck.getTime()));
		assertEquals(9, truck.otherClassifications.vclassType[0]);
		assertEquals(5, truck.naxles);
		assertEquals(99.779, truck.speedKph, 0.001);
		assertEquals(18.5, truck.lengthMeters, 1e-9);
		// The last vehicle passes at 14:37, and the end time is rounded up to the next hour.
		assertEquals("2024-03-05T15:00:00.000", RawFmtUtils.ISO8601_MSECS_format(data.header.S.SR.getEndTime()));
	}

	@Test
	void aCardOfAnotherRecordTypeIsRefused() throws Exception {
		// A card of any other record type in the file makes the whole file refused, even after
		// valid volume cards.
		assertFalse(new FHWACardFormatConverter().canConvert(ConverterTestSupport.write(dir, "s.txt", c3(1, 1, 0) + "S06000123 station description\n")));
		// A letter O in place of a digit in the date is enough for the file to be refused.
		assertFalse(new FHWACardFormatConverter().canConvert(ConverterTestSupport.write(dir, "x.txt", c3(1, 1, 0).replace("240305", "24O305"))));
	}

	@Test
	void theMergerPairsClassCardsWithTheSpeedFileBesideThem() throws Exception {
		// Class 1 gets 6 vehicles for direction 1, and direction 5 has all classes at zero.
		File c4 = ConverterTestSupport.write(dir, "A1.C4", c4(1, 6, counts(13, 0, 0).replaceFirst("00000", "00006")) + c4(5, 3, counts(13, 0, 0)));
		// One speed line per direction: the three five-digit fields at the end of the first line
		// become the speed bins 1, 2 and 3.
		ConverterTestSupport.write(dir, "A1.SPD", " T10001231120240305080003" + "00006" + "000010000200003\n"
				+ " T10001235120240305080003" + "00003" + "000000000000003\n");
		// The converter is offered the .C4 file only, and the test expects it to find A1.SPD
		// beside it in the same directory.
		TMGLengthSpeedMergerConverter c = ConverterTestSupport.ready(new TMGLengthSpeedMergerConverter());
		assertTrue(c.canConvert(c4));
		File out = new File(dir, "out");
		out.mkdir();
		RawTrafficData data = ConverterTestSupport.read(new File(out, c.convert(c4, out, c.createOptions(), new SimpleContinuePredicate())));

		assertEquals(3, data.header.T.TS.numberOfBins);
		assertEquals(8.04672, data.header.T.TS.stepKph, 1e-9);
		assertEquals(2, data.numberOfTallies());
		VehicleTallyRec north = data.tallies().get(0);
		assertEquals(6, north.countsVehType.get(1));
		assertArrayEquals(new int[]{1, 2, 3}, north.countsSpeed);
		assertEquals(2, data.tallies().get(1).channelID);
	}
}
