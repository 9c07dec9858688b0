/*
 * Checks converters of intersection and direction counts: Miovision CSV, Logiroad text, Autoscope
 * exit logs, TDL event files and Quality Counts reports. Each test writes a small file, converts
 * it and compares compact strings. channels() prints every channel as its from and to directions,
 * or as X and a direction for a crossing. tallies() prints each tally's channel with its motorized
 * total and any pedestrians. Channels appear in header order and tallies in stored order, interval
 * by interval, so a change to either order fails the comparison.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntersectionCountsConvertersTest {
	@TempDir
	File dir;

	/**
	 * There is one interval per Time value. Empty cells add nothing, and the Peds column becomes a
	 * crossing channel instead of a turn.
	 */
	static final String MIOVISION = "Study Name,Main St at 1st Ave\nStart Date,2019-05-01\nStart Time,07:00\nSite Code,MS01\nInterval,15\n\n"
			+ "Time,Class,Southbound Right,Southbound Thru,Southbound Peds,Westbound Left\n"
			+ "2019-05-01 07:00,Car,3,10,,1\n2019-05-01 07:00,Heavy,0,2,,0\n2019-05-01 07:00,Ped,,,4,\n"
			+ "2019-05-01 07:15,Car,4,8,,2\n2019-05-01 07:15,Ped,,,2,\n";

	static final String QC = "Quality Counts\nIntersection Report\nLocation: Main St & 1st Ave\nDate: 05/01/2019\nInterval: 15\n\n";

	/** Each channel as "from>to", crossings as "Xdir". */
	static String channels(RawTrafficData data) {
		return data.header.getAllChannels().stream().map(c -> c.crossing ? "X" + c.to1.getDir() : c.from.getDir() + ">" + c.to1.getDir()).collect(Collectors.joining(" "));
	}

	/** Each tally as "channel:motorized" or "channel:motorized/peds" when there are peds. */
	static String tallies(RawTrafficData data) {
		// Pedestrians are shown only when above zero, so 4:0/4 is a crossing with no vehicles and
		// four pedestrians.
		return data.tallies().stream().map(t -> t.channelID + ":" + t.trafficmonitoring.totalMotorized + (t.trafficmonitoring.totalPedestrians > 0 ? "/" + t.trafficmonitoring.totalPedestrians : ""))
				.collect(Collectors.joining(" "));
	}

	@Test
	void convertsMiovisionTurnsAndCrossings() throws Exception {
		File in = ConverterTestSupport.write(dir, "mio.csv", MIOVISION);
		assertTrue(new MiovisionCSVConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new MiovisionCSVConverter(), in, dir);

		assertEquals("MS01", data.header.S.SI.getValue());
		assertEquals(3, data.header.T.TC.numberOfClasses);
		// Southbound enters by the north leg: right leaves west, through south; westbound left leaves south.
		assertEquals("n>s n>w e>s Xn", channels(data));
		// At 07:00, channel 1 is Car 10 plus Heavy 2 through and channel 2 is the 3 right turns;
		// the Ped row counts only on channel 4. The last interval, 07:15, makes the data end at
		// 07:30.
		assertEquals("1:12 2:3 3:1 4:0/4 1:8 2:4 3:2 4:0/2", tallies(data));
		assertEquals("2019-05-01T07:30:00.000", HoustonRadarConvertersTest.time(data.header.S.SR.getEndTime()));
	}

	@Test
	void miovisionCountsByDirectionKeepClassCounts() throws Exception {
		// Keeps the header up to and including the blank line, then adds a table by direction with
		// no movements, so both channels start from an unknown leg.
		File in = ConverterTestSupport.write(dir, "mio.csv", MIOVISION.substring(0, MIOVISION.indexOf("\nTime,") + 1)
				+ "Time,Class,Northbound,Southbound\n2019-05-01 07:00,Car,5,6\n2019-05-01 07:00,Bus,1,0\n2019-05-01 07:15,Car,4,3\n");
		RawTrafficData data = ConverterTestSupport.convert(new MiovisionCSVConverter(), in, dir);
		assertEquals("u>n u>s", channels(data));
		assertEquals("Main St at 1st Ave", ConverterTestSupport.label(data, StationLabelElementField.description));
		// Each tally keeps its class counts: Northbound at 07:00 is Car 5 and Bus 1, which gives
		// the motorized total of 6 on the next line.
		assertEquals(List.of("5,1", "6", "4", "3"), data.tallies().stream().map(t -> t.countsVehType.get(0) + (t.countsVehType.get(1) > 0 ? "," + t.countsVehType.get(1) : "")).toList());
		assertEquals(6, data.tallies().get(0).trafficmonitoring.totalMotorized);
		assertEquals("2019-05-01T07:30:00.000", HoustonRadarConvertersTest.time(data.header.S.SR.getEndTime()));
		// The line-list form of canConvert refuses the header once Site Code is renamed.
		assertFalse(new MiovisionCSVConverter().canConvert("mio.csv", List.of(MIOVISION.replace("Site Code", "Site").split("\n"))));
	}

	@Test
	void convertsLogiroadCountingCarsAndLorries() throws Exception {
		File in = ConverterTestSupport.write(dir, "lr.txt", "Vehicle category : Car;Lorry;Motorbike\nSite : CARREFOUR1\nDate : 01/05/2019\nInterval : 15\n"
				+ "Time;From;To;Car;Lorry;Motorbike\n07:00;S;N;12;3;1\n07:00;W;E;9;1;2\n07:15;S;N;10;2;0\n07:15;W;E;8;0;1\n");
		assertTrue(new LogiroadTxtConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new LogiroadTxtConverter(), in, dir);
		assertEquals("CARREFOUR1", data.header.S.SI.getValue());
		assertEquals("cartruck", data.header.T.TC.name);
		assertEquals("s>n w>e", channels(data));
		// The totals are Car plus Lorry, 12+3=15 and 9+1=10, so the Motorbike column is not part
		// of them.
		assertEquals("1:15 2:10 1:12 2:8", tallies(data));

		File noDate = ConverterTestSupport.write(dir, "bad.txt", "Vehicle category : Car\nSite : X\nInterval : 15\nTime;From;To;Car\n07:00;S;N;1\n");
		assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new LogiroadTxtConverter(), noDate, dir));
	}

	@Test
	void convertsAutoscopeExitsIntoEveryInterval() throws Exception {
		// Each row is one exit. Northbound thru at 07:01 and left at 07:04, then eastbound right
		// at 07:40, span the 07:00, 07:15 and 07:30 intervals.
		File in = ConverterTestSupport.write(dir, "as.csv", "Date-UTC,Zone,ApproachType,Movement,SecondsSinceLastExit\n"
				+ "2019-05-01 07:01:02.500,1,Northbound,Thru,3.1\n2019-05-01 07:04:00,1,Northbound,Left,2.0\n2019-05-01 07:40:00,2,Eastbound,Right,1.0\n");
		assertTrue(new AutoscopeIntersectionCSVConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new AutoscopeIntersectionCSVConverter(), in, dir);
		assertEquals("AUTOSCOPEUNKNOWN", data.header.S.SI.getValue());
		// Northbound enters by the south leg, so thru is s>n and left is s>w; eastbound enters by
		// the west, so right is w>s.
		assertEquals("s>n s>w w>s", channels(data));
		// Every channel gets a tally in every interval, zeros included: nine tallies for three
		// channels over three intervals.
		assertEquals("1:1 2:1 3:0 1:0 2:0 3:0 1:0 2:0 3:1", tallies(data));
	}

	@Test
	void convertsTdlEventsInto15MinuteTallies() throws Exception {
		File in = ConverterTestSupport.write(dir, "tmc.tdl", "#VERSION=TDL counter 2.1\n#SITE=MAIN_1ST\n#DATE=2019-05-01\n"
				+ "#CHANNEL=1,S,N\n#CHANNEL=2,S,E\n#CHANNEL=3,W,E\n#CHANNEL=9,N\n#DATASTARTS\n"
				+ "07:00:05,1,0\n07:03:10,1,2\n07:10:00,9,4\n07:16:40,2,1\n");
		assertTrue(new TDLConverter().canConvert(in));
		RawTrafficData data = ConverterTestSupport.convert(new TDLConverter(), in, dir);
		assertEquals("TDL counter 2.1", data.header.F.FV.producerVersion);
		// Channel 3 saw nothing and is gone; pedestrians on the crossing count as peds.
		assertEquals("s>n s>e Xn", channels(data));
		// The events at 07:00:05 and 07:03:10 make 1:2; the class-4 event on channel 9 counts as
		// one pedestrian; the event at 07:16:40 falls in the 07:15 interval.
		assertEquals("1:2 2:0 9:0/1 1:0 2:1 9:0", tallies(data));
		VehicleTallyRec first = data.tallies().get(0);
		// The two channel-1 events were classes 0 and 2, so those indices each hold 1.
		assertEquals(List.of(1, 0, 1), List.of(first.countsVehType.get(0), first.countsVehType.get(1), first.countsVehType.get(2)));
		assertEquals(4, data.numberOfObservations());
	}

	@Test
	void convertsQualityCountsClassificationAndIntersectionReports() throws Exception {
		// Swapping the title gives a classification report, with one table per direction and
		// classes as numbered columns.
		File cls = ConverterTestSupport.write(dir, "MainSt-N1st.txt", QC.replace("Intersection", "Classification")
				+ "Direction: Northbound\nTime 1 2 3 Total\n07:00 0 12 3 15\n07:15 1 10 2 13\n\nDirection: Southbound\nTime 1 2 3 Total\n07:00 0 9 1 10\n");
		assertTrue(new QualityCountsReportConverter().canConvert(cls));
		RawTrafficData data = ConverterTestSupport.convert(new QualityCountsReportConverter(), cls, dir);
		assertEquals("MainSt-N1st", data.header.S.SI.getValue());
		assertEquals("u>n u>s", channels(data));
		// Southbound has no 07:15 row, so it gets no tally there at all, not a zero one.
		assertEquals("1:15 2:10 1:13", tallies(data));
		assertEquals(12, data.tallies().get(0).countsVehType.get(2));

		File tmc = ConverterTestSupport.write(dir, "MainSt-1st.txt", QC + "Time NBL NBT SBR\n07:00 1 10 2\n07:15 0 12 1\n");
		data = ConverterTestSupport.convert(new QualityCountsReportConverter(), tmc, dir);
		assertEquals("Main St & 1st Ave", ConverterTestSupport.label(data, StationLabelElementField.description));
		// NBL leaves west from the south leg, NBT goes s>n, and SBR leaves west from the north
		// leg.
		assertEquals("s>w s>n n>w", channels(data));
		assertEquals("1:1 2:10 3:2 1:0 2:12 3:1", tallies(data));
	}

	@Test
	void qualityCountsRefusesAMissingTitleOrTable() throws Exception {
		File noTitle = ConverterTestSupport.write(dir, "a.txt", QC.substring(QC.indexOf('\n') + 1) + "Time NBT\n07:00 1\n");
		assertFalse(new QualityCountsReportConverter().canConvert(noTitle));
		File noTable = ConverterTestSupport.write(dir, "b.txt", QC);
		// The title alone passes canConvert; only conversion finds that there is no table.
		assertTrue(new QualityCountsReportConverter().canConvert(noTable));
		ConverterException ex = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new QualityCountsReportConverter(), noTable, dir));
		assertEquals("Unable to recognize this format", ex.errorMessage);
	}
}
