/*
 * Converts small hand-built files from six counter formats and checks the written .prn files field
 * by field. It covers names, station IDs, start and end times, channel counts, tally periods and
 * totals, vehicle fields in metric units, and which inputs canConvert and convert refuse.
 */
package com.wellalin.geocounts.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Eco-Counter, Placemeter, TRAFx, HDM sequential, RTMS and Autoscope data collector files. */
class CounterConvertersTest {
	@TempDir
	File dir;

	/**
	 * Dates are read day first here. The file is named from the site column and the first period,
	 * and the end time is the last period's start, 10:00, not its end.
	 */
	@Test
	void ecoCounterHeaderTakesSiteAndFirstAndLastPeriod() throws Exception {
		File in = ConverterTestSupport.write(dir, "eco.csv", "Date,Bay Rd Path,Bay Rd Path IN,Bay Rd Path OUT\n"
				+ "05/03/2024 08:00,14,9,5\n05/03/2024 09:00,22,12,10\n05/03/2024 10:00,7,3,4\n");
		EcocounterCSVConverter c = new EcocounterCSVConverter();
		assertTrue(c.canConvert(in));
		File out = ConverterTestSupport.convertToFile(c, in, dir);
		assertEquals("Bay Rd Path_20240305_0800.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(RawFmtUtils.ISO8601_MSECS_parse("2024-03-05T08:00:00.000"), data.header.S.SR.getStartTime());
		assertEquals(RawFmtUtils.ISO8601_MSECS_parse("2024-03-05T10:00:00.000"), data.header.S.SR.getEndTime());
	}

	/**
	 * Each direction prefix, NB and SB, becomes a channel, and the period length, 15, matches the
	 * start and end columns. The All column goes unchanged into the motorized total.
	 */
	@Test
	void placemeterGivesOneChannelPerMetricWithVehicleBikeAndPedestrianCounts() throws Exception {
		File in = ConverterTestSupport.write(dir, "pm.csv", "Time zone,Time zone offset,Time period start,Time period end,"
				+ "NB - All,NB - Bike,NB - Pedestrian,SB - All,SB - Bike,SB - Pedestrian\n"
				+ "America/New_York,-05:00,2024-03-05 08:00:00,2024-03-05 08:15:00,31,2,7,28,1,4\n"
				+ "America/New_York,-05:00,2024-03-05 08:15:00,2024-03-05 08:30:00,35,0,9,30,3,6\n");
		File out = ConverterTestSupport.convertToFile(new PlacemeterCSVConverter(), in, dir);
		assertEquals("placemeter_20240305_0800.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals(15, data.header.T.TD.minutes);
		assertEquals(4, data.numberOfTallies());
		// Index 3 is SB's second period: All 30, Bike 3, Pedestrian 6.
		VehicleTallyRec sb2 = data.tallies().get(3);
		assertEquals(RawFmtUtils.ISO8601_MSECS_parse("2024-03-05T08:15:00.000"), sb2.getTimeActualStart());
		assertEquals(30, sb2.trafficmonitoring.totalMotorized);
		assertEquals(3, sb2.trafficmonitoring.totalBikes);
		assertEquals(6, sb2.trafficmonitoring.totalPedestrians);
	}

	/**
	 * One dock block of three hourly two-channel records, with counter name, serial number, mode
	 * and battery voltage lines.
	 */
	static final String TRAFX = ">>>>>>~~~~~ DOCK START\nFactory: TRAFx\n=DOCK TIME (yy-mm-dd hh:mm):18-07-13 09:05\n"
			+ "*Serial Number: 12345\n*Counter name: Main st 4\n*Mode: 2 channel\n*Batt. voltage: 12.6\n*Stored records: 3\n"
			+ "=TIME (yy-mm-dd hh:mm): 18-07-13 09:00\n=START (yy-mm-dd hh:mm):18-07-11 12:00\nPERIOD: 60\n"
			+ "18-07-11 12:00,10,8\n18-07-11 13:00,12,9\n18-07-11 14:00,5,6\nDOCK END ~~~~<<<<<<\n";

	/**
	 * The second block has 0 stored records and yields no file, so the zip holds one.
	 */
	@Test
	void trafxBlocksWithRecordsBecomeFilesInTheZip() throws Exception {
		File in = ConverterTestSupport.write(dir, "dock.txt", TRAFX
				+ ">>>>>>~~~~~ DOCK START\n*Counter name: Empty\n*Stored records: 0\nDOCK END ~~~~<<<<<<\n");
		File zip = ConverterTestSupport.convertToFile(new TraffXVehicleCounterConverter(), in, dir);
		List<RawTrafficData> files = ConverterTestSupport.readZip(zip, dir);
		assertEquals(1, files.size());
		RawTrafficData data = files.get(0);
		// The station ID is the counter name upper-cased, with spaces turned into hyphens.
		assertEquals("MAIN-ST-4", data.header.S.SI.getValue());
		assertEquals("12345", data.header.S.SN.values.get(0));
		assertEquals("Main st 4", ConverterTestSupport.label(data, StationLabelElementField.description));
		assertEquals("2 channel", ConverterTestSupport.equipment(data, EquipmentStationElementField.countertype));
		// The end comes from the =TIME line, 09:00, not the dock time 09:05.
		assertEquals(RawFmtUtils.ISO8601_MSECS_parse("2018-07-13T09:00:00.000"), data.header.S.SR.getEndTime());
		assertEquals(2, data.header.getNumberOfChannels());
		// Three records times two channels gives six tallies; index 3 is the second record's
		// channel 2, count 9.
		assertEquals(6, data.numberOfTallies());
		assertEquals(9, data.tallies().get(3).trafficmonitoring.totalMotorized);
		MonitoringEventRec battery = data.monitoringEvents().get(0);
		assertTrue(battery.isStation());
		assertEquals("12.6", battery.text);
	}

	/**
	 * Speeds in mph and lengths in feet are stored converted: 55 mph becomes 55 * 1.609344 km/h
	 * and 40 ft becomes 40 * 0.3048 m. AdviceCode becomes qc.
	 */
	@Test
	void hdmVehiclesInMetricUnitsAndHourlyTalliesFromThem() throws Exception {
		File in = ConverterTestSupport.write(dir, "hdm.csv", "DateTime,Speed (mph),Length (ft),AdviceCode\n"
				+ "03/05/2024 08:10:00,45,16,0\n03/05/2024 08:40:30,55,40,2\n03/05/2024 09:05:10,50,18,0\n");
		File out = ConverterTestSupport.convertToFile(new HDMSequentialConverter(), in, dir);
		assertEquals("MHCORBINUNKNOWN_20240305_0810.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(3, data.numberOfObservations());
		VehicleRec second = data.observations().get(1);
		assertEquals(55 * 1.609344, second.speedKph, 1e-9);
		assertEquals(40 * 0.3048, second.lengthMeters, 1e-9);
		assertEquals(2, second.qc);
		// Vehicles at 08:10 and 08:40 fall in the first hour and the one at 09:05 in the second;
		// the first hour's mean speed is (45 + 55) / 2 = 50 mph.
		assertEquals(2, data.numberOfTallies());
		VehicleTallyRec eight = data.tallies().get(0);
		assertEquals(2, eight.trafficmonitoring.totalMotorized);
		assertEquals(50 * 1.609344, eight.trafficmonitoring.avgSpeedKph, 1e-9);
	}

	/**
	 * Each MESSAGE header opens a 30-minute period for sensor 0034, and its ZONE lines give
	 * per-zone volume, occupancy and speed. The pv lines are single vehicles.
	 */
	@Test
	void rtmsZoneStatisticsBecomeSubPeriodTalliesAndPvLinesVehicles() throws Exception {
		File in = ConverterTestSupport.write(dir, "rtms.txt", "MESSAGE NO. 0001 SENSOR 0034 DATE 03/05/24 TIME 08:00:00 PERIOD 30\n"
				+ "ZONE 1 VOL 12 OCC 4.5 SPD 88\nZONE 3 VOL 9 OCC 3.1 SPD 92\n"
				+ "MESSAGE NO. 0002 SENSOR 0034 DATE 03/05/24 TIME 08:30:00 PERIOD 30\n"
				+ "ZONE 1 VOL 15 OCC 5.0 SPD 84\nZONE 3 VOL 11 OCC 3.6 SPD 90\n"
				+ "pv  03/05/24 08:00:03 1 2 90 4.5\npv  03/05/24 08:31:09 3 3 95 11.2\n");
		File out = ConverterTestSupport.convertToFile(new RTMSConverter(), in, dir);
		assertEquals("0034_20240305_0800.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		// Zones 1 to 3 are channels; zone 2, without data, has no tallies.
		assertEquals(3, data.header.getNumberOfChannels());
		assertEquals(30, data.header.T.TD.minutes);
		assertEquals(4, data.numberOfTallies());
		// Index 1 is zone 1's second message: volume 15, speed 84.
		VehicleTallyRec z1second = data.tallies().get(1);
		assertEquals(2, z1second.period);
		assertEquals(15, z1second.trafficmonitoring.totalMotorized);
		assertEquals(84, z1second.trafficmonitoring.avgSpeedKph);
		assertEquals(2, data.numberOfObservations());
		// The second pv line gives channel 3, class 3 and length 11.2.
		VehicleRec pv = data.observations().get(1);
		assertEquals(3, pv.getChannel());
		assertEquals(3, pv.otherClassifications.vclassType[0]);
		assertEquals(11.2, pv.lengthMeters);
	}

	/**
	 * Only detectors named in the Detector ID List become channels.
	 */
	static final String AUTOSCOPE = "Autoscope Data Collector File\nDetector ID List: 1, 2\nCPU,Detector,Date,Time,Interval,Volume,Occupancy,Speed\n";

	/**
	 * Detector 3 is not listed, so its row is dropped, leaving two channels and three tallies.
	 * With metricOrUSCustomary false the header declares US customary units, yet speeds are still
	 * stored in km/h: 50 mph becomes about 80.47.
	 */
	@Test
	void autoscopeListedDetectorsBecomeChannelsOfTheCpuStation() throws Exception {
		File in = ConverterTestSupport.write(dir, "asc.dat", AUTOSCOPE + "CPU07,1,03/05/2024,08:00,15,25,4.5,55\nCPU07,2,03/05/2024,08:00,15,20,3.0,52\n"
				+ "CPU07,1,03/05/2024,08:15,15,30,5.5,50\nCPU07,3,03/05/2024,08:15,15,99,9.9,99\n");
		GeoCountsRawFileConverterOptions mph = new GeoCountsRawFileConverterOptions();
		mph.metricOrUSCustomary = false;
		File out = ConverterTestSupport.convertToFile(new AutoscopeDCFConverter(), in, dir, mph);
		assertEquals("CPU07_20240305_0800.prn", out.getName());
		RawTrafficData data = ConverterTestSupport.read(out);
		assertEquals(UnitsUsed.SystemOfUnits.uscustomary, data.header.F.FU.units);
		assertEquals(2, data.header.getNumberOfChannels());
		assertEquals(15, data.header.T.TD.minutes);
		assertEquals(3, data.numberOfTallies());
		// Index 2 is detector 1's second interval, volume 30.
		VehicleTallyRec last = data.tallies().get(2);
		assertEquals(2, last.period);
		assertEquals(30, last.trafficmonitoring.totalMotorized);
		assertEquals(50 * 1.609344, last.trafficmonitoring.avgSpeedKph, 1e-9);
	}

	/**
	 * CPU07 and CPU08 in one file fail with context value 2. An empty detector list with a single
	 * CPU fails with no data, since no row's detector is listed.
	 */
	@Test
	void autoscopeRefusesTwoCpusAndAnEmptyDetectorList() throws Exception {
		String rows = "CPU07,1,03/05/2024,08:00,15,25,4.5,55\nCPU08,2,03/05/2024,08:00,15,20,3.0,52\n";
		ConverterException two = assertThrows(ConverterException.class,
				() -> ConverterTestSupport.convertToFile(new AutoscopeDCFConverter(), ConverterTestSupport.write(dir, "two.dat", AUTOSCOPE + rows), dir));
		assertEquals("Data file must contain exactly one CPU", two.errorMessage);
		assertEquals(2, two.contextValue);
		ConverterException none = assertThrows(ConverterException.class, () -> ConverterTestSupport.convertToFile(new AutoscopeDCFConverter(),
				ConverterTestSupport.write(dir, "none.dat", AUTOSCOPE.replace("1, 2", "") + rows.replace("CPU08", "CPU07")), dir));
		assertEquals("No data found in file", none.errorMessage);
	}

	/**
	 * A first column named Time instead of Date is refused, as are headers without the (mph) and
	 * (ft) units and a TRAFx dock file ending in .csv instead of .txt.
	 */
	@Test
	void canConvertRefusesAWrongFirstLineOrName() throws Exception {
		assertFalse(new EcocounterCSVConverter().canConvert(ConverterTestSupport.write(dir, "eco.csv", "Time,Bay Rd Path\n05/03/2024 08:00,14\n")));
		assertFalse(new HDMSequentialConverter().canConvert(ConverterTestSupport.write(dir, "hdm.csv", "DateTime,Speed,Length\n03/05/2024 08:10:00,45,16\n")));
		assertFalse(new TraffXVehicleCounterConverter().canConvert(ConverterTestSupport.write(dir, "dock.csv", TRAFX)));
		assertTrue(new TraffXVehicleCounterConverter().canConvert(ConverterTestSupport.write(dir, "dock.txt", TRAFX)));
	}
}
