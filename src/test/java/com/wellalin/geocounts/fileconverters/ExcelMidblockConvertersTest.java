/*
 * Checks five Excel report converters and the Sensor Dynamics WIM workbook converter on small
 * workbooks built by ExcelTestSupport. Each sample method writes one layout into the temporary
 * folder. The tests convert it either to data in memory or to a .prn file that is read back, then
 * check the channels, header fields and tallies. Two final tests check that each converter accepts
 * only its own layout and that reports lacking lane or direction names fail as a
 * ConverterException.
 */
package com.wellalin.geocounts.fileconverters;

import static com.wellalin.geocounts.fileconverters.ExcelTestSupport.at;
import static com.wellalin.geocounts.fileconverters.ExcelTestSupport.time;
import static com.wellalin.geocounts.fileconverters.ExcelTestSupport.workbook;
import static com.wellalin.geocounts.fileconverters.ExcelTestSupport.tally;
import static org.junit.jupiter.api.Assertions.*;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelMidblockConvertersTest {
	@TempDir
	File dir;

	/**
	 * 2024-03-05 07:00 is the first interval in every sample. Month 2 here gives March, as the
	 * assertions against the 2024-03-05 samples require.
	 */
	static final long T0 = RawFmtUtils.newGregorianCalendar(2024, 2, 5, 7).getTimeInMillis();

	File delta() throws Exception {
		// Report Info supplies the project and the station. Each later sheet is one direction,
		// with a lane header row, a class row and one row per 15-minute interval; Southbound has
		// only its 07:00 row.
		return workbook(dir, "dssmb.xlsx", "Report Info", new Object[] { "Project Number", "P-2" }, new Object[] { "Station ID", "DM1" },
				new Object[] { "Date", at("2024-03-05T00:00") }, new Object[] { "Report Type", "Midblock" }, new Object[] { "Classes", "Car", "Truck" },
				"Northbound", new Object[] { "Time", "Lane 1", null, "Lane 2" }, new Object[] { null, "Car", "Truck", "Car", "Truck" },
				new Object[] { at("2024-03-05T07:00"), 5, 1, 7, 0 }, new Object[] { at("2024-03-05T07:15"), 6, 2, 8, 1 },
				"Southbound", new Object[] { "Time", "Lane 1" }, new Object[] { null, "Car", "Truck" }, new Object[] { at("2024-03-05T07:00"), 3, 0 });
	}

	File innovary() throws Exception {
		// Lane headers name both lane and direction. The Heavy and Light columns come in either
		// order, and the Total row ends the data.
		return workbook(dir, "innomb.xls", "Information", new Object[] { "Study Name", "Main Rd" }, new Object[] { "Site Code", "IMB3" },
				new Object[] { "Start Date", at("2024-03-05T00:00") },
				"Midblock Volumes", new Object[] { null, "Lane 1 North", null, "Lane 3 South" }, new Object[] { "Time", "Heavy", "Light", "Light", "Heavy" },
				new Object[] { time("07:00"), 1, 20, 15, 2 }, new Object[] { time("07:15"), 0, 22, 14, 3 }, new Object[] { "Total" });
	}

	File swat(String title) throws Exception {
		// One sheet per day: Mon gives the site, location and date, while Tue gives only its date.
		// Each sheet has a Total column and Mon also has a Total row.
		return workbook(dir, "swat.xlsx", "Mon", new Object[] { title }, new Object[] { "Site", "SW-1" }, new Object[] { "Location", "Hill Rd" },
				new Object[] { "Date", at("2024-03-05T00:00") }, new Object[0], new Object[] { "Time", "Northbound", "Southbound", "Total" },
				new Object[] { time("07:00"), 10, 12, 22 }, new Object[] { time("07:15"), 11, 9, 20 }, new Object[] { "Total", 21, 21, 42 },
				"Tue", new Object[] { title }, new Object[] { "Date", at("2024-03-06T00:00") }, new Object[] { "Time", "Northbound", "Southbound", "Total" },
				new Object[] { time("07:00"), 4, 5, 9 });
	}

	File hr() throws Exception {
		// Hourly rows sit under a Lane row and a Direction row; both N and South are accepted as
		// directions.
		return workbook(dir, "hr.xlsx", "Counts", new Object[] { "Site Number", "HR-12" }, new Object[] { "Site Name", "Bay Rd" },
				new Object[] { "Date", at("2024-03-05T00:00") }, new Object[0], new Object[] { "Hour", "Lane 1", "Lane 2", "Lane 3" },
				new Object[] { "Direction", "N", "N", "South" }, new Object[] { time("00:00"), 5, 3, 7 }, new Object[] { time("01:00"), 2, 1, 4 });
	}

	File vds() throws Exception {
		// One row per station, lane and 15-minute interval. V200's first row has no speed.
		return workbook(dir, "vds.xlsx", "VDS", new Object[] { "VDS ID", "Lane", "Direction", "Time", "Volume", "Speed (mph)", "Occupancy (%)" },
				new Object[] { "V100", 1, "NB", at("2024-03-05T07:00"), 30, 60, 5.5 }, new Object[] { "V100", 2, "NB", at("2024-03-05T07:00"), 20, 55, 4 },
				new Object[] { "V200", 1, "SB", at("2024-03-05T07:00"), 10, null, 2 }, new Object[] { "V100", 1, "NB", at("2024-03-05T07:15"), 33, 62, 6 },
				new Object[] { "V100", 2, "NB", at("2024-03-05T07:15"), 18, 50, 3.5 }, new Object[] { "V200", 1, "SB", at("2024-03-05T07:15"), 12, 40, 2.5 });
	}

	/**
	 * Lists each channel as its ID, direction and lane code, so 3:s1 is channel 3, southbound lane
	 * 1.
	 */
	static List<String> channels(RawTrafficData d) {
		List<String> result = new ArrayList<String>();
		for (ChannelData ch : d.header.getAllChannels()) result.add(ch.getChannelID() + ":" + ch.to1.getDir() + ch.to1.lane.getCode());
		return result;
	}

	@Test
	void deltaMidblockReportNumbersLanesAcrossDirectionTabs() throws Exception {
		RawTrafficData d = ConverterTestSupport.convert(new DeltaSoftwareSolutionsExcelMidblockReportConverter(), delta(), dir);
		// Lanes are numbered on across the tabs, so the Southbound lane 1 becomes channel 3.
		assertEquals(Arrays.asList("1:n1", "2:n2", "3:s1"), channels(d));
		assertEquals("P-2", d.header.S.SA);
		assertEquals("DM1", d.header.S.SI.getValue());
		// the south lane has no 07:15 interval, so it gets no tally then
		assertEquals(5, d.numberOfTallies());
		assertNull(tally(d, 3, 2));
		VehicleTallyRec northLane2 = tally(d, 2, 2);
		// Index 0 stays 0 and the car and truck counts follow: 8 cars and 1 truck in lane 2 at
		// 07:15, for a total of 9.
		assertArrayEquals(new int[] { 0, 8, 1 }, northLane2.countsVehType.toArray());
		assertEquals(9, northLane2.trafficmonitoring.totalMotorized);
		assertEquals(T0, d.header.S.SR.getStartTime());
		// The end is the last interval's 07:15 start plus 15 minutes.
		assertEquals(T0 + 30 * 60000, d.header.S.SR.getEndTime());
	}

	@Test
	void innovaryMidblockReportSkipsLanesItDoesNotCount() throws Exception {
		RawTrafficData d = ConverterTestSupport.convert(new InnovaryTechExcelMidblockReportConverter(), innovary(), dir);
		// Channel IDs follow the lane numbers in the headers, so lane 2, which has no columns,
		// leaves a gap.
		assertEquals(Arrays.asList("1:n1", "3:s1"), channels(d));
		// Light and Heavy become the two classes, counted from 1, of the cartruck scheme.
		assertEquals("2 1 cartruck", d.header.T.TC.numberOfClasses + " " + d.header.T.TC.firstClass + " " + d.header.T.TC.name);
		assertEquals(15, d.header.T.TD.minutes);
		assertEquals(4, d.numberOfTallies());
		// Lane 1's Heavy 1 and Light 20 become 20 cars and 1 truck, even though the columns run
		// Heavy first.
		assertArrayEquals(new int[] { 0, 20, 1 }, tally(d, 1, 1).countsVehType.toArray());
		assertEquals(T0, tally(d, 1, 1).getTimeActualStart());
		// Lane 3's columns run Light then Heavy, giving 14 and 3 at 07:15, its second period.
		assertArrayEquals(new int[] { 0, 14, 3 }, tally(d, 3, 2).countsVehType.toArray());
		assertEquals("IMB3", d.header.S.SI.getValue());
	}

	@Test
	void swatAllianceReportReadsEveryDaySheet() throws Exception {
		File prn = ConverterTestSupport.convertToFile(new SwatAllianceTrafficFileConverter(), swat("Actual, Midblock Report"), dir);
		// The name comes from the site and the first sheet's date and first interval.
		assertEquals("SW-1_20240305_0700.prn", prn.getName());
		RawTrafficData d = ConverterTestSupport.read(prn);
		assertEquals(Arrays.asList("1:n1", "2:s1"), channels(d));
		assertEquals("Hill Rd", ConverterTestSupport.label(d, StationLabelElementField.description));
		assertEquals(15, d.header.T.TD.minutes);
		// Mon gives 2 intervals times 2 directions and Tue gives 1 times 2; the Total column and
		// the Total row add none.
		assertEquals(6, d.numberOfTallies());
		assertEquals(9, tally(d, 2, 2).trafficmonitoring.totalMotorized);
		// The Tuesday tally is found by its start, one day after T0.
		VehicleTallyRec tuesday = d.tallies().stream().filter(t -> t.getTimeActualStart() == T0 + RawFmtUtils.MSEC_IN_DAY).findFirst().get();
		assertEquals(4, tuesday.trafficmonitoring.totalMotorized);
		// a second conversion of the same report takes the next free name
		assertEquals("SW-1_20240305_0700_1.prn", ConverterTestSupport.convertToFile(new SwatAllianceTrafficFileConverter(), swat("Actual, Midblock Report"), dir).getName());
	}

	@Test
	void hrTrafficReportGivesHourlyTalliesByLane() throws Exception {
		File prn = ConverterTestSupport.convertToFile(new HRTrafficFileConverter(), hr(), dir);
		assertEquals("HR-12_20240305_0000.prn", prn.getName());
		RawTrafficData d = ConverterTestSupport.read(prn);
		assertEquals(Arrays.asList("1:n1", "2:n2", "3:s1"), channels(d));
		assertEquals("HR-12", d.header.S.SI.getValue());
		// The last hour starts at 01:00, so the end is 02:00, five hours before T0's 07:00.
		assertEquals(T0 - 5 * RawFmtUtils.MSEC_IN_HOUR, d.header.S.SR.getEndTime());
		assertEquals(60, d.header.T.TD.minutes);
		assertEquals(6, d.numberOfTallies());
		// The tally at index 5 is lane 3 at 01:00, which is seven hours before T0 plus one hour.
		assertEquals(4, d.tallies().get(5).trafficmonitoring.totalMotorized);
		assertEquals(RawFmtUtils.MSEC_IN_HOUR + T0 - 7 * RawFmtUtils.MSEC_IN_HOUR, d.tallies().get(5).getTimeActualStart());
	}

	@Test
	void laDotdVdsExportIsSplitIntoAZippedFilePerStation() throws Exception {
		File zip = ConverterTestSupport.convertToFile(new LaDOTDVDSConverter(), vds(), dir);
		// The output is one zip named after the workbook, holding a .prn per VDS ID; the .prn
		// files are not left beside it.
		assertEquals("vds.xlsx.zip", zip.getName());
		File out = new File(dir, "unzipped");
		out.mkdir();
		List<String> names = new ArrayList<String>();
		for (File f : ConverterTestSupport.unzip(zip, out)) names.add(f.getName());
		// The names are sorted so the check does not depend on the order of the zip entries.
		Collections.sort(names);
		assertEquals(Arrays.asList("V100_20240305_0700.prn", "V200_20240305_0700.prn"), names);
		assertFalse(new File(dir, "V100_20240305_0700.prn").exists());
		RawTrafficData v100 = ConverterTestSupport.read(new File(out, names.get(0)));
		assertEquals(Arrays.asList("1:n1", "2:n2"), channels(v100));
		assertEquals(15, v100.header.T.TD.minutes);
		// Period 2 is the 07:15 interval.
		VehicleTallyRec lane1 = tally(v100, 1, 2);
		assertEquals(33, lane1.trafficmonitoring.totalMotorized);
		// 62 mph times 1.609344 kph per mph.
		assertEquals(62 * 1.609344, lane1.trafficmonitoring.avgSpeedKph, 1e-9);
		assertEquals(6, lane1.trafficmonitoring.occupancyPct);
		RawTrafficData v200 = ConverterTestSupport.read(new File(out, names.get(1)));
		assertEquals(Arrays.asList("1:s1"), channels(v200));
		assertEquals(10, tally(v200, 1, 1).trafficmonitoring.totalMotorized);
		// An empty speed cell gives NaN rather than 0.
		assertTrue(Double.isNaN(tally(v200, 1, 1).trafficmonitoring.avgSpeedKph));
		assertEquals(40 * 1.609344, tally(v200, 1, 2).trafficmonitoring.avgSpeedKph, 1e-9);
	}

	@Test
	void sensorDynamicsWorkbookJoinsAxleRowsToTheirVehicles() throws Exception {
		// The folder name, not the workbook, supplies the site ID.
		File site = new File(dir, "marulan1");
		site.mkdir();
		Object[] vehicleHeader = { "WimId", "VehicleDetectionId", "FrontAxleTimeStamp" }, axleHeader = { "Id", "WimId", "AxleNumber" };
		File in = workbook(site, "Sample WIM 1.xlsx", "WIM Data", vehicleHeader,
				new Object[] { 21, "D21", "-", "-", 2, 1, 1600, 4400, 92, 0, 0, "2024-03-05 07:00:02.000", "-", 0, 1, 800, 800, 2600, 0 },
				new Object[] { 22, "D22", "-", "-", 3, 4, 9000, 7100, 71, 0, 0, "2024-03-05 07:00:09.000", "-", 0, 1, 4400, 4600, 5200, 0 },
				"Axle Data", axleHeader,
				new Object[] { 1, 21, 1, 850, 0, at("2024-03-05T07:00:02"), "-", 0, 1, "S", "S", 425, 425, "OK", "OK", 1 },
				new Object[] { 2, 21, 2, 750, 2600, at("2024-03-05T07:00:02.2"), "-", 0, 1, "S", "S", 450, 300, "OK", "OK", 1 },
				new Object[] { 3, 22, 1, 3000, 0, at("2024-03-05T07:00:09"), "-", 0, 1, "S", "D", 1500, 1500, "OK", "OK", 1 },
				new Object[] { 4, 22, 2, 3100, 3400, at("2024-03-05T07:00:09.3"), "-", 0, 1, "S", "D", 1600, 1500, "OK", "OK", 2 },
				new Object[] { 5, 22, 3, 2900, 1200, at("2024-03-05T07:00:09.4"), "-", 0, 1, "S", "D", 1400, 1500, "OK", "OK", 2 });
		// A workbook holding only the vehicle header row, under a different name, is refused.
		assertFalse(new SensorDynamicsWIMExcelConverter().canConvert(workbook(site, "WIM 1.xlsx", "WIM Data", vehicleHeader)));
		RawTrafficData d = ConverterTestSupport.convert(new SensorDynamicsWIMExcelConverter(), in, dir);
		assertEquals("marulan1", d.header.S.SI.getValue());
		assertEquals(2, d.numberOfObservations());
		VehicleRec car = d.observations().get(0), truck = d.observations().get(1);
		// The car's time is 07:00:02.2, the time of its second axle row, not the 07:00:02 in its
		// vehicle row.
		assertEquals(T0 + 2200, car.getTime());
		assertEquals(92, car.speedKph);
		// Axle 2's 2600 mm spacing gives 2.6 m. Its wheel weights 450 and 300 give 60, which is
		// the first wheel's share of 750 as a percentage.
		assertEquals(2.6, car.axles.get(1).aspaceMeters);
		assertEquals(60, car.axles.get(1).alrb);
		// Three axle rows carry WimId 22, so the truck has 3 axles.
		assertEquals(3, truck.naxles);
		assertEquals(4, truck.otherClassifications.vclassType[0]);
		assertEquals(7.1, truck.lengthMeters);
	}

	@Test
	void eachConverterAcceptsOnlyItsOwnLayout() throws Exception {
		File[] samples = { delta(), innovary(), swat("Actual, Midblock Report"), hr(), vds() };
		AbstractTrafficFileConverter[] converters = { new DeltaSoftwareSolutionsExcelMidblockReportConverter(), new InnovaryTechExcelMidblockReportConverter(),
				new SwatAllianceTrafficFileConverter(), new HRTrafficFileConverter(), new LaDOTDVDSConverter() };
		// Only the diagonal is true: converter c must accept sample s exactly when they are the
		// same report.
		for (int c = 0; c < converters.length; c++)
			for (int s = 0; s < samples.length; s++)
				assertEquals(c == s, converters[c].canConvert(samples[s]), converters[c].getClass().getSimpleName() + " on " + samples[s].getName());
		// The SWAT converter also checks the title, so an Estimated report is refused.
		assertFalse(new SwatAllianceTrafficFileConverter().canConvert(swat("Estimated, Midblock Report")));
	}

	@Test
	void aReportWithoutLaneOrDirectionNamesFailsAsAConverterException() throws Exception {
		// The lane header Lane 1 names no direction, so the Innovary converter fails and that
		// message becomes the cause.
		File noDirection = workbook(dir, "bad.xlsx", "Information", new Object[] { "Study Name", "S" }, new Object[] { "Site Code", "X" },
				new Object[] { "Start Date", at("2024-03-05T00:00") }, "Midblock Volumes", new Object[] { null, "Lane 1" }, new Object[] { "Time", "Light" });
		ConverterException e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new InnovaryTechExcelMidblockReportConverter(), noDirection, dir));
		assertEquals("Not a lane and direction: Lane 1", e.getCause().getMessage());
		// A data sheet whose name gives no direction makes the Delta converter fail.
		File badTab = workbook(dir, "bad2.xlsx", "Report Info", new Object[] { "Station ID", "DM1" }, new Object[] { "Date", at("2024-03-05T00:00") },
				new Object[] { "Report Type", "Midblock" }, new Object[] { "Classes", "Car" }, "Sheet2", new Object[] { "Time", "Lane 1" });
		e = assertThrows(ConverterException.class, () -> ConverterTestSupport.convert(new DeltaSoftwareSolutionsExcelMidblockReportConverter(), badTab, dir));
		assertEquals("Sheet Sheet2 names no direction", e.getCause().getMessage());
	}
}
