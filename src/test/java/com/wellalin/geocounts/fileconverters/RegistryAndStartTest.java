/*
 * Exercises the entry points around the individual converters. TrafficServerFileConverterFactory
 * maps format keys to converters and info, and ConvertFile.run detects and converts a file from
 * command-line style arguments. GCConverterDecoder wraps the converters for aggregation, choosing
 * one by detection or by a named key. TrafficServerExportFactory lists export formats. Small
 * samples of an events file, a QTDF file and a native .prn are shared by several tests.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterInfo;
import geocounts.traffic.formats.RawTrafficData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The factory, the start (ConvertFile) and GCConverterDecoder. */
class RegistryAndStartTest {
	@TempDir
	File dir;

	/**
	 * Two event lines at 20:31 on 4/19/2010, detected as tm_events. Output names use the file name
	 * site7 and the hour 20:00.
	 */
	static final String EVENTS = "15705,4/19/2010 20:31:18.00,,,,,,X,,\n15708,4/19/2010 20:31:18.03,X,,,,,,,\n";
	static final String QTDF = "[QTDF]\n[SITE]\nID=Q7\n[DATA]\n2024-03-05 08:00,1,10\n";
	/**
	 * A native file with one channel and one 60 minute tally. Conversion keeps the same file name.
	 */
	static final String GC = "FV x\nSI G1\nSR 2024-03-05T08:00:00.000 -\nSC 1 u 0 n 1 -\nTF motorized\nTD 60\nVV\n"
			+ "T 1 0 2024-03-05T08:00:00.000 motorized=4\n";

	@Test
	void factoryResolvesEveryKeyAndRefusesUnknownOnes() throws Exception {
		TrafficServerFileConverterFactory f = new TrafficServerFileConverterFactory();
		Set<String> unavailable = new TreeSet<String>();
		for (String key : f.getFormatKeys()) {
			GeoCountsRawFileConverter c = f.newConverter(key);
			// A key may give no converter here; such keys are collected and compared as one set
			// below. Every other key must give the same class its registry entry creates.
			if (c == null) unavailable.add(key);
			else assertEquals(TrafficCountConverterRegistry.valueOf(key).newConverter().getClass(), c.getClass(), key);
		}
		assertEquals(new TreeSet<String>(Arrays.asList("vr_ind", "vr_mc", "vr_vd20svo", "vr_vrtdtvp", "vr_azurewim", "wimnet_csv")), unavailable);
		assertEquals(SensorDynamicsWIMExcelConverter.class, f.newConverter("sd_marulanexcel").getClass());
		// A null key gives the dummy converter.
		assertEquals(GCDummyConverter.class, f.newConverter(null).getClass());
		assertEquals("Format key not recognized: nope", assertThrows(Exception.class, () -> f.newConverter("nope")).getMessage());

		GeoCountsRawFileConverterInfo scats = f.getInfo("scats_bin");
		assertEquals("RTA NSW SCATS VS (Binary) false", scats.manufacturer + " " + scats.description + " " + scats.outputSingle_Or_Zipped);
		assertEquals("51", f.getInfo(null).version);

		// The converters' shared filename maker gives a name out once, even before it is written.
		java.lang.reflect.Field maker = TrafficServerFileConverterFactory.class.getDeclaredField("fileMaker");
		maker.setAccessible(true);
		UniqueGCRawFilenameMaker m = (UniqueGCRawFilenameMaker) maker.get(f);
		java.util.Calendar hour = geocounts.traffic.formats.RawFmtUtils.newGregorianCalendar(2024, 2, 5, 8);
		// Two calls with the same station and hour return different names though neither file
		// exists yet, so names already handed out are remembered.
		assertNotEquals(m.create("S1", hour, dir), m.create("S1", hour, dir));
	}

	@Test
	void factoryConvertersNameTheirFormatInTheProducer() throws Exception {
		File in = ConverterTestSupport.write(dir, "site7.txt", EVENTS);
		GeoCountsRawFileConverter c = new TrafficServerFileConverterFactory().newConverter("tm_events");
		// The predicate o -> true lets the conversion run to its end. The returned name is
		// resolved against dir.
		RawTrafficData data = ConverterTestSupport.read(new File(dir, c.convert(in, dir, c.createOptions(), o -> true)));
		// The producer text carries the format key and its description.
		assertEquals("Traffic Server 176900 - [tm_events] TMWin Events", data.header.F.FV.producerVersion);
	}

	static String run(String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output goes to a captured stream, and the status is prefixed so each assert checks both
		// at once.
		int status = ConvertFile.run(args, new PrintStream(bytes, true));
		return status + " " + bytes.toString().trim();
	}

	@Test
	void startListsKeysAndDetectsEachFormat() throws Exception {
		// With no arguments the status is 0, so substring(2) drops "0 " and leaves one line per
		// registry entry.
		List<String> lines = Arrays.asList(run().substring(2).split("\\R"));
		assertEquals("geocounts\tWellalin\tGEOCOUNTS Raw Count Format", lines.get(0));
		assertEquals(TrafficCountConverterRegistry.values().length, lines.size());

		File out = new File(dir, "out");
		// The arguments are the input file and the output directory. The result names the detected
		// key and the written file.
		assertEquals("0 tm_events\tsite7_20100419_2000.prn", run(ConverterTestSupport.write(dir, "site7.txt", EVENTS).getPath(), out.getPath()));
		assertEquals("0 qtdf_txt\tQ7_20240305_0800.prn", run(ConverterTestSupport.write(dir, "c.qtdf", QTDF).getPath(), out.getPath()));
		assertEquals("0 geocounts\tG1_20240305_0800.prn", run(ConverterTestSupport.write(dir, "G1_20240305_0800.prn", GC).getPath(), out.getPath()));
		// A third argument names the format, and an unknown key gives status 1.
		assertEquals("1 Format key not recognized: xyz", run(new File(dir, "c.qtdf").getPath(), out.getPath(), "xyz"));
		// Arguments after the key must be name=value options.
		assertEquals("1 An option is name=value, not F", run(new File(dir, "c.qtdf").getPath(), out.getPath(), "qtdf_txt", "F"));
		// Status 1 when no converter recognises the text.
		assertTrue(run(ConverterTestSupport.write(dir, "x.txt", "nothing known").getPath(), out.getPath()).startsWith("1 No converter recognises"));
	}

	@Test
	void gcConverterDecoderAggregatesByDetectionOrByTheDSwitch() throws Exception {
		File in = ConverterTestSupport.write(dir, "site7.txt", EVENTS), out = new File(dir, "agg");
		out.mkdir();
		GCConverterDecoder auto = new GCConverterDecoder();
		// isRecognized and aggregate both return 1 for the events file.
		assertEquals(1, auto.isRecognized(in));
		assertEquals(1, auto.aggregate(new TrafficMonitoringStation(), in, out, null));
		assertTrue(new File(out, "site7_20100419_2000.prn").exists());

		// The D switch names the converter; the configuration string reaches it as its native options.
		File us = ConverterTestSupport.write(dir, "US PV.log", "Data File: US\nSite Code: 9\nDate,Time,Dir,Speed,Class\n04/19/2010,10:00:00,N,30,2\n");
		// configure is called once, yet setting configuration data on dcd afterwards changes the
		// outcome, so the decoder reads the same object on each call. Without configuration data
		// the tm_gammant converter throws on this file; with F=MMDD it converts it.
		GCConverterDecoder keyed = new GCConverterDecoder();
		DecoderConfigurationData dcd = new DecoderConfigurationData();
		dcd.setSwitch('D', "tm_gammant");
		keyed.configure(dcd);
		assertThrows(ConverterException.class, () -> keyed.aggregate(null, us, out, null));
		dcd.setConfigurationData("F=MMDD");
		assertEquals(1, keyed.aggregate(null, us, out, null));
		assertTrue(new File(out, "9_20100419_1000.prn").exists());

		// An unknown D key makes the decoder recognize nothing, even the events file it accepted
		// before.
		dcd.setSwitch('D', "nope");
		assertEquals(0, keyed.isRecognized(in));
	}

	@Test
	void exportFactoryListsItsFormatsAndLoadsTheirClassesByName() throws Exception {
		TrafficServerExportFactory f = new TrafficServerExportFactory();
		// true lists all seven formats, while false narrows the list to the two keys checked next.
		assertEquals(7, f.getFormatKeys(true).size());
		assertEquals(new TreeSet<String>(Arrays.asList("mte_indveh_multi_txt", "taps_excel_multi_csv")), new TreeSet<String>(f.getFormatKeys(false)));
		// The encoders are not part of this library: a single export fails to load, a multi one gives null.
		assertThrows(ClassNotFoundException.class, () -> f.newExportSingle("tis_tirtl"));
		assertNull(f.newExportMulti("taps_excel_multi_csv"));
		assertNull(f.newExportSingle(null));
	}
}
