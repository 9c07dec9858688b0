/*
 * Checks the three Picocounter CSV exports, which the converter tells apart by their column line:
 * per-vehicle records, interval counts and raw hose hits. Each file starts with quoted "Name:
 * value" lines that fill the station ID, serial number and counter type. Optional location lines
 * fill the description, position and file comment.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PicocounterCSVConverterTest {
	@TempDir
	File dir;

	static final String HEADER = "\"Unit Type: PicoCount 2500\"\n\"Serial Number: 12345\"\n\"Station ID: PC7\"\n";

	@Test
	void convertsVehiclesWithAChannelPerDirection() throws Exception {
		// Only the first vehicle has a second spacing; the NB row leaves it empty.
		File in = ConverterTestSupport.write(dir, "pv.csv", HEADER + "\"Location: Elm St\"\nLatitude: 40.5\nLongitude: -75.25\nComments: by hand\n"
				+ "Date,Time,Direction,Speed,Class,Axles,Spacing 1,Spacing 2\n"
				+ "05/01/2019,08:00:01,SB,25,9,3,12,30\n05/01/2019,08:00:07.5,NB,30,2,2,10,\n");
		assertTrue(new PicocounterCSVConverter().canConvert(in));
		File prn = ConverterTestSupport.convertToFile(new PicocounterCSVConverter(), in, dir);
		RawTrafficData data = ConverterTestSupport.read(prn);

		// The output name is built from the Location value and the first vehicle's date and hour.
		assertEquals("Elm St_20190501_0800.prn", prn.getName());
		assertEquals(List.of("12345"), data.header.S.SN.values);
		assertEquals("40.5 -75.25 by hand", data.header.S.SG.point.lat + " " + data.header.S.SG.point.lng + " " + data.header.F.FE);
		assertEquals("PicoCount 2500", ConverterTestSupport.equipment(data, EquipmentStationElementField.countertype));
		// NB becomes channel 1 heading n and SB becomes channel 2 heading s, even though the SB
		// row comes first.
		assertEquals(List.of("1 n", "2 s"), data.header.getAllChannels().stream().map(c -> c.getChannelID() + " " + c.to1.getDir()).toList());
		// The recorded end is the last vehicle's time, with the half second of 08:00:07.5 kept.
		assertEquals("2019-05-01T08:00:07.500", RawFmtUtils.ISO8601_MSECS_format(data.header.S.SR.getEndTime()));
		VehicleRec sb = data.observations().get(0), nb = data.observations().get(1);
		// Speed 25 mph × 1.609344 gives 40.2336 kph.
		assertEquals("2 9 3 40.2336", sb.getChannel() + " " + sb.otherClassifications.vclassType[0] + " " + sb.naxles + " " + sb.speedKph);
		// The first axle gets spacing 0, then 12 ft and 30 ft become 3.6576 m and 9.144 m.
		// Rounding to four places hides floating-point noise.
		assertEquals(List.of(0.0, 3.6576, 9.144), sb.axles.stream().map(a -> Math.round(a.aspaceMeters * 1e4) / 1e4).toList());
		assertEquals(1, nb.getChannel());
		assertEquals(2, nb.axles.size());
		// The class scheme has 15 classes, however few classes the rows use.
		assertEquals(15, data.header.T.TC.numberOfClasses);
	}

	@Test
	void convertsTalliesAndHoseHitsFiles() throws Exception {
		// An Interval line and a Count column make this an interval-count file. Each row becomes
		// one 60 minute tally on channel 1.
		File pm = ConverterTestSupport.write(dir, "pm.csv", HEADER + "Interval: 60 min\nDate,Time,Count\n05/01/2019,08:00:00,120\n05/01/2019,09:00:00,95\n");
		RawTrafficData data = ConverterTestSupport.convert(new PicocounterCSVConverter(), pm, dir);
		assertEquals("PC7", data.header.S.SI.getValue());
		assertEquals(60, data.header.T.TD.minutes);
		assertEquals(List.of("1 08 120", "1 09 95"), data.tallies().stream()
				.map(t -> t.channelID + " " + RawFmtUtils.simpleDateFormat("HH").format(t.getTimeActualStart()) + " " + t.trafficmonitoring.totalMotorized).toList());

		File sub = new File(dir, "hits");
		sub.mkdir();
		// A Sensor column makes this a hits file. It is written to its own subdirectory, which is
		// also the output directory.
		File ph = ConverterTestSupport.write(sub, "ph.csv", HEADER + "Date,Time,Sensor\n05/01/2019,08:00:00.1,A\n05/01/2019,08:00:00.25,B\n");
		data = ConverterTestSupport.convert(new PicocounterCSVConverter(), ph, sub);
		// Sensor A maps to channel 0 and B to channel 1, with times kept to the millisecond.
		assertEquals(List.of("0 2019-05-01T08:00:00.100", "1 2019-05-01T08:00:00.250"),
				data.observations().stream().map(v -> v.getChannel() + " " + RawFmtUtils.ISO8601_MSECS_format(v.getTime())).toList());
		// Each sensor's letter is kept as an SLC label scoped to its channel.
		assertEquals(List.of("0 A", "1 B"), data.header.S.SL.labels.stream().filter(l -> l.kind.equals("SLC")).map(l -> l.scope + " " + l.value).toList());
		// The second SE record belongs to channel 0, and the expected text keeps the double
		// exactly as it prints.
		assertEquals("0 1.2191999999999998", data.header.S.SE.records.get(1).channel + " " + data.header.S.SE.records.get(1).value);
	}

	@Test
	void readsDatesAsConfiguredAndRefusesFilesWithoutRecords() throws Exception {
		PicocounterCSVConverter conv = new PicocounterCSVConverter();
		// A bare column line without the Picocounter header lines is not recognized.
		assertFalse(conv.canConvert("x.csv", List.of("Date,Time,Count")));
		File in = ConverterTestSupport.write(dir, "pv.csv", HEADER + "Date,Time,Direction,Speed,Axles\n13/05/2019,08:00:01,E,20,2\n");
		GeoCountsRawFileConverterOptions opts = conv.createOptions();
		// The first test shows the default reads the month first, so 13/05/2019 reads as 13 May
		// only with this dateformat.
		opts.setDecoderConfig("dateformat=dd/MM/yyyy");
		RawTrafficData data = ConverterTestSupport.convert(conv, in, dir, opts);
		assertEquals("2019-05-13T08:00:01.000", RawFmtUtils.ISO8601_MSECS_format(data.observations().get(0).getTime()));
		// With no Class column the vehicle class is 0.
		assertEquals(0, data.observations().get(0).otherClassifications.vclassType[0]);

		File empty = ConverterTestSupport.write(dir, "empty.csv", HEADER + "Date,Time,Count\n");
		ConverterException ex = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new PicocounterCSVConverter(), empty, dir));
		// The message is compared exactly through errorMessage.
		assertEquals("No data found in file", ex.errorMessage);
	}
}
