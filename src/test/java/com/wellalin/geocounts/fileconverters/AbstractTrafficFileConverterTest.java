/*
 * Exercises AbstractTrafficFileConverter through a Failing subclass: how convert wraps exceptions
 * from doConvert, how setTMD numbers turning movement and crossing channels and lays out their
 * tallies, and how zip removes duplicates and deletes its inputs.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.processor.TurningMovementData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.SimpleContinuePredicate;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractTrafficFileConverterTest {
	@TempDir
	File dir;

	/** A converter whose doConvert throws what it is given. */
	static class Failing extends AbstractTrafficFileConverter {
		Exception toThrow;

		@Override
		public GenericCountFileFormat getGenericFormat(File f) {
			return GenericCountFileFormat.text;
		}

		/**
		 * Throws whatever toThrow holds, so each test sets it before calling convert.
		 */
		@Override
		protected String doConvert(File input, File dir, GeoCountsRawFileConverterOptions o, Predicate<Object> c) throws Exception {
			throw toThrow;
		}
	}

	/**
	 * A foreign exception is wrapped with itself as the cause and its message as errorMessage. A
	 * ConverterException passes through as the same object, and its message begins with the error
	 * text and context value, as in Bad:2 [.
	 */
	@Test
	void convertWrapsAFailureOnceAndRethrowsAConverterException() {
		Failing c = new Failing();
		c.toThrow = new IllegalStateException("boom");
		ConverterException e = assertThrows(ConverterException.class, () -> c.convert(new File("x"), dir, null, new SimpleContinuePredicate()));
		assertSame(c.toThrow, e.getCause());
		assertEquals("boom", e.errorMessage);

		ConverterException own = new ConverterException(c, "Bad", 2);
		c.toThrow = own;
		assertSame(own, assertThrows(ConverterException.class, () -> c.convert(new File("x"), dir, null, new SimpleContinuePredicate())));
		assertTrue(own.getMessage().startsWith("Bad:2 ["));
	}

	/** Two classes: class 0 counts as motorized, class 1 as pedestrians. */
	static class TwoClasses implements ClassificationRelationships {
		@Override
		public boolean setTC(TallyRecordsDef def) {
			def.TC.setAll("two", 2, 0);
			return true;
		}

		@Override
		public List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields() {
			return Arrays.asList(TrafficMonitoringTallyFieldNamespace.motorized, TrafficMonitoringTallyFieldNamespace.peds);
		}

		/**
		 * Only class 0 reaches the motorized total and the vehicle-type counts; class 1 is ignored
		 * here.
		 */
		@Override
		public void addClassData(int[] counts, VehicleTallyRec result, UnitsUsed FU) {
			result.trafficmonitoring.totalMotorized += counts[0];
			result.countsVehType.add(0, counts[0]);
		}

		/**
		 * Pedestrians come from class 1 of both arrays, with a null acw counting as 0.
		 */
		@Override
		public void addCrossingData(int[] cw, int[] acw, VehicleTallyRec result, UnitsUsed FU) {
			result.trafficmonitoring.totalPedestrians += cw[1] + (acw == null ? 0 : acw[1]);
		}
	}

	/**
	 * Channels come out ordered by approach code, not by first appearance: N (1) before S (5)
	 * before W (7), though the S turn was set first. The crossing takes the next number, 4.
	 */
	@Test
	void setTMDNumbersTurnsFromOneAndAddsCrossingsAfterThem() throws Exception {
		TurningMovementData tmd = new TurningMovementData(15);
		long t0 = RawFmtUtils.newGregorianCalendar(2024, 2, 5, 8).getTimeInMillis();
		TurningMovementData.TimePeriod p0 = tmd.addTimePeriod(t0), p1 = tmd.addTimePeriod(t0 + 15 * 60000);
		// Turns south->north, west->east and north->south; a crossing over the east approach.
		tmd.setTMCounts(p0, 5, 1, new int[] { 4, 0 });
		tmd.setTMCounts(p1, 7, 3, new int[] { 2, 0 });
		tmd.setTMCounts(p1, 1, 5, new int[] { 6, 0 });
		// Marks the east leg's crossing as combined before its counts are set.
		tmd.setCrossingType(3, TurningMovementData.TypeOfCrossingDataEnum.combined);
		tmd.setCrossingCounts(p1, 3, true, new int[] { 0, 5 });

		RawTrafficData data = new RawTrafficData();
		new Failing().setTMD(data, tmd, new TwoClasses());

		List<ChannelData> chs = new ArrayList<ChannelData>(data.header.getAllChannels());
		assertEquals(4, chs.size());
		assertEquals("n s", chs.get(0).from.getDir() + " " + chs.get(0).to1.getDir());
		assertEquals("s n", chs.get(1).from.getDir() + " " + chs.get(1).to1.getDir());
		assertEquals("w e", chs.get(2).from.getDir() + " " + chs.get(2).to1.getDir());
		assertTrue(chs.get(3).crossing);
		assertEquals(4, chs.get(3).getChannelID());
		// Every channel has a tally in both periods.
		assertEquals(8, data.numberOfTallies());
		// Tallies run by period, then channel. Index 7 is therefore period 2, channel 4, and index
		// 1 is period 1's south approach with its 4 vehicles.
		VehicleTallyRec crossing = data.tallies().get(7);
		assertEquals(2, crossing.period);
		assertEquals(5, crossing.trafficmonitoring.totalPedestrians);
		// Two 15-minute periods end 30 minutes after t0.
		assertEquals(t0 + 30 * 60000, data.header.S.SR.getEndTime());
		assertEquals(4, data.tallies().get(1).trafficmonitoring.totalMotorized);
	}

	/**
	 * The list mixes a File, a path String, a repeat and a null. Each file is zipped once, the
	 * null is skipped, and true deletes the sources afterwards.
	 */
	@Test
	void zipHoldsEachFileOnceAndDeletesSourcesWhenAsked() throws Exception {
		File a = ConverterTestSupport.write(dir, "a.prn", "A"), b = ConverterTestSupport.write(dir, "b.prn", "B");
		File zip = new File(dir, "out.zip");
		AbstractTrafficFileConverter.zip(Arrays.asList(a, b.getAbsolutePath(), a, null), zip, true);
		try (ZipFile z = new ZipFile(zip)) {
			List<String> names = new ArrayList<String>();
			Collections.list(z.entries()).forEach(e -> names.add(e.getName()));
			Collections.sort(names);
			assertEquals(Arrays.asList("a.prn", "b.prn"), names);
		}
		assertFalse(a.exists());
		assertFalse(b.exists());
	}
}
