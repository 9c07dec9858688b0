/*
 * Converts three line-oriented text formats written to a temporary directory: a QTDF file of
 * bracketed blocks, an ExcelTech server card, and an ExcelTech piezo hit log. The server card has
 * installation, status and vehicle blocks. Each file is converted to a .prn, read back, and
 * checked for its name, header values and records. Each test ends with inputs that detection or
 * conversion refuses.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QTDFAndExcelTechConvertersTest {
	@TempDir
	File dir;

	@Test
	void qtdfBlocksGiveSiteChannelsAndTallies() throws Exception {
		// Each DATA row gives time, channel and total, then further counts. In the first row the
		// final 3 lands in vehicle class 2.
		File in = ConverterTestSupport.write(dir, "count.qtdf", "[QTDF] 1.0\n[SITE]\nID=Q7\nDESCRIPTION=Bridge\n[CHANNELS]\n1,N,1\n2,S,1\n"
				+ "[INTERVAL]\n15\n[DATA]\n2024-03-05 08:00,1,10,7,3\n2024-03-05 08:00,2,5,5,0\n2024-03-05 08:15,1,2,2,0\n");
		QTDFConverter c = new QTDFConverter();
		assertTrue(c.canConvert(in));
		File out = ConverterTestSupport.convertToFile(c, in, dir);
		// The name comes from the site ID and the first row's date and time.
		assertEquals("Q7_20240305_0800.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(3, data.numberOfTallies());
		assertEquals(3, data.tallies().get(0).countsVehType.get(2));
		// The 08:15 row is the second interval, so its period is 2.
		assertEquals(2, data.tallies().get(2).period);
		// The header's end time is the end of the last tally.
		assertEquals(data.tallies().get(2).getTimeActualEnd(), data.header.S.SR.getEndTime());
		// A .txt name is refused even with a QTDF-looking start.
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "count.txt", "[QTDF]\n[SITE]\n")));
		// A site with no DATA block throws on conversion.
		assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(c, ConverterTestSupport.write(dir, "e.tdf", "[QTDF]\n[SITE]\nID=Q\n"), dir));
	}

	@Test
	void serverCardGivesVehiclesWithWeightAndTemperature() throws Exception {
		// The ~TD49 in the file name is what detection looks for.
		File in = ConverterTestSupport.write(dir, "ma000001~TD49.xtk", "[INSTALLATION]\nSITE=MA01\nDESC=Hume Hwy\nFILE_VER=3\n"
				+ "START=2012-04-17 09:00:00\nEND=2012-04-17 10:00:00\nLAT_LONG=-34.1,150.2,80\n[STATUS]\nLOOP=OK\nPIEZO=OK\nBATTERY=12.6\n"
				+ "[VEHICLES]\n1,2012-04-17 09:30:01.250,1,90,4.5,1,1500,21.5\n2,2012-04-17 09:31:00.000,2,80,19,9,42000,22\n");
		ExcelTechSCFConverter c = new ExcelTechSCFConverter();
		assertTrue(c.canConvert(in));
		File out = ConverterTestSupport.convertToFile(c, in, dir);
		assertEquals("MA01_20120417_0900.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertTrue(data.header.VV.hasField(VehicleFieldsEnum.mass));
		assertTrue(data.header.VV.hasField(VehicleFieldsEnum.tempsurf));
		VehicleRec v = data.observations().get(1);
		assertEquals(42000, v.massKg);
		assertEquals(9, v.otherClassifications.vclassType[0]);
		assertEquals(2, v.id);
		assertEquals(22, v.tempSurfaceC);
		assertEquals(-34.1, data.header.S.SG.point.lat);
		// SE record 1 joins the LOOP and PIEZO status values.
		assertEquals("OK OK", data.header.S.SE.records.get(1).value);
		// Without a "~" before TD49 the name is refused. The longer log name containing "~TD49~"
		// passes with only an INSTALLATION line.
		assertFalse(c.canConvert(ConverterTestSupport.write(dir, "TD49.xtk", "[INSTALLATION]\n")));
		assertTrue(c.canConvert(ConverterTestSupport.write(dir, "MA~TD49~~20120417093000~Inst~MA.log.XTK", "[INSTALLATION]\n")));
	}

	@Test
	void piezoHitsBecomeObservationsPerSensor() throws Exception {
		// The banner line marks a piezo hit file, and each following row is one hit.
		File in = ConverterTestSupport.write(dir, "hits.zet", "********** EXCEL - Piezo Detector **********\nSite: MA02\nHit,Time,Sensor\n"
				+ "1,2012-04-17 09:30:01.250,1\n2,2012-04-17 09:30:01.300,2\n3,2012-04-17 09:30:01.400,1\n");
		ExcelTechZETConverter c = new ExcelTechZETConverter();
		assertTrue(c.canConvert(in));
		File out = ConverterTestSupport.convertToFile(c, in, dir);
		assertEquals("MA02_20120417_0930.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(3, data.numberOfObservations());
		// Two distinct sensor numbers give two channels, and each hit becomes one observation.
		assertEquals(2, data.header.getNumberOfChannels());
		// SE record 0 names the source format.
		assertEquals("ZET", data.header.S.SE.records.get(0).value);
		// A file with no hit rows throws.
		assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(c, ConverterTestSupport.write(dir, "h.zet", "Site: X\nHit\n"), dir));
	}
}
