/*
 * Exercises the five spreadsheet turning-movement converters by building a small workbook in each
 * vendor's layout with ExcelTestSupport.workbook, converting it through
 * ConverterTestSupport.convert and checking the resulting header and tallies. The turns and labels
 * helpers flatten channels and station labels into short strings so that whole lists can be
 * compared at once. Each workbook factory writes into the shared temporary directory, and the
 * acceptance test uses all of them to check that every converter's canConvert recognises only its
 * own layout. The last test checks that decoding failures reach the caller as a ConverterException
 * whose cause carries the decoder's message.
 */
package com.wellalin.geocounts.fileconverters;

import static com.wellalin.geocounts.fileconverters.ExcelTestSupport.at;
import static com.wellalin.geocounts.fileconverters.ExcelTestSupport.tally;
import static com.wellalin.geocounts.fileconverters.ExcelTestSupport.time;
import static com.wellalin.geocounts.fileconverters.ExcelTestSupport.workbook;
import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabels;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelTurningMovementConvertersTest {
	@TempDir
	File dir;

	/**
	 * Reference instant for start-time checks: the reliable and aurizon tests expect their first
	 * interval, whose first row is at 07:00 on 2024-03-05, to start exactly at T0, and other tests
	 * offset from it.
	 */
	static final long T0 = RawFmtUtils.newGregorianCalendar(2024, 2, 5, 7).getTimeInMillis();

	/**
	 * Three class sheets (Cars, Buses, Trucks) share one movement layout. Cars puts Southbound
	 * over Right, Thru and Peds and Northbound over Left, while the other two sheets use grid,
	 * which puts Southbound over Right and Thru and Northbound over Left. Counts for the same turn
	 * and interval must therefore be added across sheets by column heading, not by column
	 * position.
	 */
	File reliable() throws Exception {
		Object[] grid = { null, "Southbound", null, "Northbound" };
		return workbook(dir, "rt.xls",
				"Cars", new Object[] { "Site Code", "RT100" }, new Object[] { "Comment 2", "Main St & 1st Ave" },
				new Object[] { "Northbound", "1st Ave" }, new Object[] { "Eastbound:", "Main St" }, new Object[0],
				new Object[] { null, "Southbound", null, null, "Northbound" }, new Object[] { "Start Time", "Right", "Thru", "Peds", "Left" },
				new Object[] { at("2024-03-05T07:00"), 1, 2, 3, 4 }, new Object[] { at("2024-03-05T07:15"), 5, 6, 7, 8 },
				"Buses", grid, new Object[] { "Start Time", "Right", "Thru", "Left" }, new Object[] { at("2024-03-05T07:00"), 1, 0, 2 },
				"Trucks", grid, new Object[] { "Start Time", "Right", "Thru", "Left" }, new Object[] { at("2024-03-05T07:15"), 0, 3, 0 });
	}

	/**
	 * The Information sheet supplies the study name, site and start date, and Turning Movements
	 * uses three header rows: approach, movement and vehicle class, with the left turn split into
	 * a Heavy and a Light column. The trailing Total row holds sums and is not a time interval.
	 */
	File innovary() throws Exception {
		return workbook(dir, "inno.xlsx",
				"Information", new Object[] { "Study Name", "Oak & Elm" }, new Object[] { "Site Code", "INV7" }, new Object[] { "Start Date", at("2024-03-05T00:00") },
				"Turning Movements", new Object[] { null, "North", null, null, null, null, "East" },
				new Object[] { null, "Left", null, "Thru", "Peds CW", "Peds CCW", "Right" },
				new Object[] { "Time", "Heavy", "Light", "Light", null, null, "Light" },
				new Object[] { time("07:00"), 2, 10, 20, 3, 4, 5 }, new Object[] { time("07:15"), 1, 11, 21, 1, 0, 6 },
				new Object[] { "Total", 3, 21, 41, 4, 4, 11 });
	}

	/**
	 * A report-info sheet with the class list, then one sheet per approach ("East") whose lane
	 * column is split by class; its only data row is at 07:15.
	 */
	File delta() throws Exception {
		return workbook(dir, "dss.xlsx", "Report Info", new Object[] { "Project Number", "P-9" }, new Object[] { "Station ID", "D1" },
				new Object[] { "Date", at("2024-03-05T00:00") }, new Object[] { "Report Type", "Intersection" }, new Object[] { "Classes", "Car", "Truck", "Bus" },
				"East", new Object[] { "Time", "Lane 1" }, new Object[] { null, "Car", "Truck", "Bus" }, new Object[] { at("2024-03-05T07:15"), 4, 1, 2 });
	}

	/**
	 * Builds six DATA rows of 20 columns: column 0 is the time, 1 the approach, 2 the movement,
	 * and 3 + k the count for class k. Rows 0–2 fall at 07:00 and rows 3–5 at 07:15, and i % 3
	 * picks the approach/movement pair, so row i = 5 is E/R with a class 2 count of 6.
	 */
	File wv() throws Exception {
		Object[][] rows = new Object[6][];
		// Read in pairs: (N,T), (N,L), (E,R) for i % 3 = 0, 1, 2.
		String[] turns = { "N", "T", "N", "L", "E", "R" };
		for (int i = 0; i < 6; i++) {
			rows[i] = new Object[20];
			rows[i][0] = at(i < 3 ? "2024-03-05T07:00" : "2024-03-05T07:15");
			rows[i][1] = turns[(i % 3) * 2];
			rows[i][2] = turns[(i % 3) * 2 + 1];
			rows[i][3 + 2] = i + 1; // class 2
			rows[i][3 + 16] = 1; // class 16
		}
		return workbook(dir, "wv.xlsx", "COVER", new Object[] { "STATION ID", "54-0012" }, new Object[] { "DATE", at("2024-03-05T00:00") },
				new Object[] { "LOCATION", "US 119 at WV 61" }, new Object[] { "COUNTY", "Kanawha" }, new Object[] { "LATITUDE", 38.35 }, new Object[] { "LONGITUDE", -81.63 },
				new Object[] { "ROUTE 1", "N", "US 119" }, new Object[] { "ROUTE 2", "E", "WV 61" },
				"DATA", new Object[] { "TIME", "APPROACH", "MOVEMENT" }, rows[0], rows[1], rows[2], rows[3], rows[4], rows[5]);
	}

	/**
	 * Movement codes label the columns after Date/Time. The -1 cells in the 07:15 row are the
	 * movements the test expects to count as zero.
	 */
	File aurizon() throws Exception {
		return workbook(dir, "az.xlsx", "Report", new Object[] { "Site ID", "AZ5" }, new Object[] { "Site Name", "Level crossing" },
				new Object[] { "Date/Time", "NT", "NR", "SL", "NP" },
				new Object[] { at("2024-03-05T07:00"), 4, 1, 2, 3 }, new Object[] { at("2024-03-05T07:15"), 5, -1, 1, -1 });
	}

	/**
	 * A crossing is written as X plus its leg and any other channel as from>to, e.g. "n>s" for
	 * traffic entering by the north leg and leaving south.
	 */
	static String turn(ChannelData ch) {
		return ch.crossing ? "X" + ch.to1.getDir() : ch.from.getDir() + ">" + ch.to1.getDir();
	}

	/**
	 * Keeps the header's channel order, so comparing the list also checks the order of channel IDs
	 * 1, 2, 3….
	 */
	static List<String> turns(RawTrafficData d) {
		List<String> result = new ArrayList<String>();
		for (ChannelData ch : d.header.getAllChannels()) result.add(turn(ch));
		return result;
	}

	/**
	 * An empty scope is dropped together with its space, giving "SL description Main St" for a
	 * station-wide label and "SLD n pathname 1st Ave" for a leg label.
	 */
	static List<String> labels(RawTrafficData d) {
		List<String> result = new ArrayList<String>();
		for (StationLabels.Label l : d.header.S.SL.labels) result.add(l.kind + " " + (l.scope.isEmpty() ? "" : l.scope + " ") + l.field + " " + l.value);
		return result;
	}

	@Test
	void reliableTrafficReportAddsEachClassSheetToItsTurns() throws Exception {
		RawTrafficData d = ConverterTestSupport.convert(new ReliableTrafficExcelReportConverter(), reliable(), dir);
		// travelling south the traffic enters by the north leg: right leaves west, through leaves south
		assertEquals(Arrays.asList("n>s", "n>w", "s>w", "Xn"), turns(d));
		// Four channels times two 15-minute intervals.
		assertEquals(8, d.numberOfTallies());
		assertEquals(15, d.header.T.TD.minutes);
		// Three classes, one per class sheet.
		assertEquals("3 0 reltraff", d.header.T.TC.numberOfClasses + " " + d.header.T.TC.firstClass + " " + d.header.T.TC.name);
		VehicleTallyRec southRight = tally(d, 2, 1), northLeft = tally(d, 3, 2), southThru = tally(d, 1, 2);
		// The array is indexed by class, with Cars at 1, Buses at 2 and Trucks at 3: at 07:00 the
		// right turn has 1 car and 1 bus, and Trucks has no 07:00 row.
		assertArrayEquals(new int[] { 0, 1, 1, 0 }, southRight.countsVehType.toArray());
		assertEquals(2, southRight.trafficmonitoring.totalMotorized);
		// Only the Cars sheet has a Northbound left at 07:15 (8); the Trucks left is 0.
		assertEquals(8, northLeft.trafficmonitoring.totalMotorized);
		// Thru at 07:15: 6 cars plus 3 trucks; Buses has no 07:15 row.
		assertArrayEquals(new int[] { 0, 6, 0, 3 }, southThru.countsVehType.toArray());
		// The Peds column under Southbound becomes crossing channel 4, with 7 at 07:15.
		assertEquals(7, tally(d, 4, 2).trafficmonitoring.totalPedestrians);
		assertEquals(T0, d.header.S.SR.getStartTime());
		assertEquals("RT100", d.header.S.SI.getValue());
		// The south leg has no name row, so its pathname label is expected with an empty value.
		assertTrue(labels(d).containsAll(Arrays.asList("SL description Main St & 1st Ave", "SLD n pathname 1st Ave", "SLD e pathname Main St", "SLD s pathname ")),
				labels(d).toString());
	}

	@Test
	void innovaryReportOrdersClassesAsItsClassSystemAndCountsCrossingsEachWay() throws Exception {
		RawTrafficData d = ConverterTestSupport.convert(new InnovaryTechExcelIntersectionReportConverter(), innovary(), dir);
		// North Left becomes n>e and North Thru n>s, East Right becomes e>n, and the two Peds
		// columns become one crossing channel.
		assertEquals(Arrays.asList("n>e", "n>s", "e>n", "Xn"), turns(d));
		assertEquals("Oak & Elm", d.header.S.SA);
		// The Heavy/Light column headings select a two-class system whose numbering starts at 1.
		assertEquals("2 1 cartruck", d.header.T.TC.numberOfClasses + " " + d.header.T.TC.firstClass + " " + d.header.T.TC.name);
		assertTrue(labels(d).containsAll(Arrays.asList("SL TC Light", "SL TC Heavy")));
		// Light is class 1 and Heavy class 2, whatever the report's column order
		assertArrayEquals(new int[] { 0, 10, 2 }, tally(d, 1, 1).countsVehType.toArray());
		// Light 10 plus Heavy 2 in the 07:00 north-left row.
		assertEquals(12, tally(d, 1, 1).trafficmonitoring.totalMotorized);
		assertEquals(6, tally(d, 3, 2).trafficmonitoring.totalMotorized);
		// Peds CW and Peds CCW are added: 3 + 4 at 07:00 and 1 + 0 at 07:15.
		assertEquals(7, tally(d, 4, 1).trafficmonitoring.totalPedestrians);
		assertEquals(1, tally(d, 4, 2).trafficmonitoring.totalPedestrians);
		// The start comes from the Start Date on the Information sheet (midnight), not from the
		// first time row.
		assertEquals(T0 - 7 * RawFmtUtils.MSEC_IN_HOUR, d.header.S.SR.getStartTime());
		// The end is two 15-minute rows after 07:00, so the Total row is not taken as a third
		// interval.
		assertEquals(T0 + 30 * 60000, d.header.S.SR.getEndTime());
	}

	@Test
	void deltaIntersectionReportCountsEachApproachLane() throws Exception {
		RawTrafficData d = ConverterTestSupport.convert(new DeltaSoftwareSolutionsExcelIntersectionReportConverter(), delta(), dir);
		// The project number, not the station, becomes the station area.
		assertEquals("P-9", d.header.S.SA);
		assertEquals("D1", d.header.S.SI.getValue());
		assertEquals(3, d.header.T.TC.numberOfClasses);
		assertEquals(15, d.header.T.TD.minutes);
		// Starts at the single 07:15 row rather than at the top of the hour.
		assertEquals(T0 + 15 * 60000, d.header.S.SR.getStartTime());
		assertEquals("e", d.header.S.getChannel(1).to1.getDir().name());
		// Counts follow the Classes row order (Car 4, Truck 1, Bus 2) after the unused slot 0.
		assertArrayEquals(new int[] { 0, 4, 1, 2 }, tally(d, 1, 2).countsVehType.toArray());
		assertEquals(7, tally(d, 1, 2).trafficmonitoring.totalMotorized);
	}

	@Test
	void wvSpreadsheetKeepsTheCoverAndSeventeenClasses() throws Exception {
		RawTrafficData d = ConverterTestSupport.convert(new WVTMDSpreadsheetConverter(), wv(), dir);
		// The expected order is not the row order (N/T, N/L, E/R): the left turn n>e comes before
		// the through n>s.
		assertEquals(Arrays.asList("n>e", "n>s", "e>n"), turns(d));
		assertEquals("17 0 105589586", d.header.T.TC.numberOfClasses + " " + d.header.T.TC.firstClass + " " + d.header.T.TC.name);
		// Latitude and longitude are copied from the COVER sheet.
		assertEquals(38.35, d.header.S.SG.point.lat);
		assertEquals(-81.63, d.header.S.SG.point.lng);
		// The exact list also fixes the label order, and the station ID appears as a
		// trafficserverparentid label as well.
		assertEquals(Arrays.asList("SL description US 119 at WV 61", "SL regionname Kanawha", "SLO trafficserverparentid - 54-0012", "SLD n pathname US 119", "SLD e pathname WV 61"), labels(d));
		// the east leg's right turn was the third row of each interval
		VehicleTallyRec eastRight = tally(d, 3, 2);
		// Row i = 5 carries i + 1 = 6 in class 2 and 1 in class 16, giving a motorized total of 7.
		assertEquals(6, eastRight.countsVehType.get(2));
		assertEquals(1, eastRight.countsVehType.get(16));
		assertEquals(7, eastRight.trafficmonitoring.totalMotorized);
	}

	@Test
	void aurizonReportSkipsCrossingsNotTaken() throws Exception {
		RawTrafficData d = ConverterTestSupport.convert(new AurizonExcelTMCReportConverter(), aurizon(), dir);
		// NT, NR, SL and NP map to the same four turns as the reliable report.
		assertEquals(Arrays.asList("n>s", "n>w", "s>w", "Xn"), turns(d));
		assertEquals("AZ5", d.header.S.SI.getValue());
		assertEquals(4, tally(d, 1, 1).trafficmonitoring.totalMotorized);
		assertEquals(1, tally(d, 3, 2).trafficmonitoring.totalMotorized);
		// The NR cell of -1 at 07:15 is counted as 0.
		assertEquals(0, tally(d, 2, 2).trafficmonitoring.totalMotorized);
		assertEquals(3, tally(d, 4, 1).trafficmonitoring.totalPedestrians);
		// The NP cell of -1 at 07:15 gives no pedestrians.
		assertEquals(0, tally(d, 4, 2).trafficmonitoring.totalPedestrians);
		assertEquals(T0, d.header.S.SR.getStartTime());
	}

	@Test
	void eachConverterAcceptsOnlyItsOwnLayout() throws Exception {
		// The sixth sample is plain text with an .xlsx name; no converter has index 5, so every
		// converter must refuse it.
		File[] samples = { reliable(), innovary(), delta(), wv(), aurizon(), ConverterTestSupport.write(dir, "x.xlsx", "not a workbook") };
		AbstractTrafficFileConverter[] converters = { new ReliableTrafficExcelReportConverter(), new InnovaryTechExcelIntersectionReportConverter(),
				new DeltaSoftwareSolutionsExcelIntersectionReportConverter(), new WVTMDSpreadsheetConverter(), new AurizonExcelTMCReportConverter() };
		// Only the diagonal, where converter c meets its own sample s, may be accepted.
		for (int c = 0; c < converters.length; c++)
			for (int s = 0; s < samples.length; s++)
				assertEquals(c == s, converters[c].canConvert(samples[s]), converters[c].getClass().getSimpleName() + " on " + samples[s].getName());
	}

	@Test
	void aReportItsDecoderCannotReadFailsAsAConverterException() throws Exception {
		// A header with the unknown movement code NX, which the Aurizon decoder must reject.
		File unknownMovement = workbook(dir, "bad.xlsx", "Report", new Object[] { "Site ID", "AZ5" }, new Object[] { "Date/Time", "NX" },
				new Object[] { at("2024-03-05T07:00"), 4 });
		ConverterException e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new AurizonExcelTMCReportConverter(), unknownMovement, dir));
		// The decoder's own message is carried as the cause of the ConverterException.
		assertTrue(e.getCause().getMessage().contains("Unknown movement NX"));
		// A class heading of Bicycle alone matches no class system known to the Innovary
		// converter.
		File unknownClasses = workbook(dir, "bad2.xlsx", "Information", new Object[] { "Study Name", "S" },
				"Turning Movements", new Object[] { null, "North" }, new Object[] { null, "Left" }, new Object[] { "Time", "Bicycle" }, new Object[] { time("07:00"), 1 });
		e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new InnovaryTechExcelIntersectionReportConverter(), unknownClasses, dir));
		assertTrue(e.getCause().getMessage().contains("No class system has the classes [Bicycle]"));
	}
}
