/*
 * Parses CRD text line by line into a CRDDataFile, choosing the handling from each record's first
 * field. D records set the day that later T and V times are added to. K records replace the
 * calibration, with the caller's overrides still winning. T records become tallies, and V records
 * become calibrated vehicles. A vehicle's speed comes from its detector gap or, when that is
 * missing, from the last good speed at the same location. read and load wrap the file's lines in a
 * NextLineProducer_List and call doProduce; the Map overload of doProduce only turns string
 * options into a CulwayCalibrationFactors for the main one.
 */
package com.deus.wim.culway;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Reads Culway raw data (CRD) text. Each line is one record, by its first character:
 * <pre>
 * "text                             comment ("STATION id names the station)
 * K,sens,inf,nlp,steer,det,car      calibration the logger used
 * D,yyyy-MM-dd                      the day of the records after it
 * T,HH:mm,loc,17 values             hourly status tally (see CulwayRawTallyRec)
 * V,HH:mm:ss.SSS,loc,detMs,n,(n-1 axle times ms),(n axle signal areas)   vehicle
 * </pre>
 * A vehicle whose second detector missed it (detMs 0 or less, "DDL") takes the speed of the last
 * vehicle at its location and is kept only when its kind (car below the car threshold, or CV) is
 * to be rescued.
 */
public class CRDReader
{
	/**
	 * Hands out lines one at a time and returns null after the last, which is what ends
	 * doProduce's loop.
	 */
	public static class NextLineProducer_List
	{
		private final Iterator<String> lines;

		public NextLineProducer_List( List<String> lines )
		{
			this.lines = lines.iterator();
		}

		String next()
		{
			return lines.hasNext() ? lines.next() : null;
		}
	}

	/**
	 * Collects what doProduce reads. The three lists are appended to and never cleared, so an
	 * instance reused across calls accumulates records.
	 */
	public static class CRDDataFile
	{
		public final List<CRDVehicleRec> vehicles = new ArrayList<>();
		public final List<CulwayRawTallyRec> tallies = new ArrayList<>();
		public final List<CRDCommentRec> comments = new ArrayList<>();

		/**
		 * toVehicle uses this channel; until it is set, every vehicle has channel 0, the int
		 * default.
		 */
		public void setVehicleChannel( int channel )
		{
			for( CRDVehicleRec v : vehicles ) v.channel = channel;
		}

		/**
		 * Every vehicle here was calibrated by doProduce before it was added, and toVehicle needs
		 * that for its masses.
		 */
		public List<Vehicle> getVehicleList()
		{
			List<Vehicle> result = new ArrayList<>();
			for( CRDVehicleRec v : vehicles ) result.add( v.toVehicle() );
			return result;
		}

		/**
		 * The text after "STATION" in the first comment that starts with it, or null.
		 */
		public String getStationIDFromComments()
		{
			// substring(7) drops the seven letters of STATION. The text already had its quotes
			// removed and was trimmed, so the line "STATION 123 gives 123.
			for( CRDCommentRec c : comments )
				if( c.text.startsWith( "STATION" ) ) return c.text.substring( 7 ).trim();
			return null;
		}
	}

	public static class CRDFileData extends CRDDataFile
	{
		/**
		 * The vehicle recorded at that time, or null.
		 */
		public CRDVehicleRec getVehicleRec( long time )
		{
			// Linear scan; if two vehicles share a millisecond, the first in file order is
			// returned.
			for( CRDVehicleRec v : vehicles )
				if( v.time == time ) return v;
			return null;
		}
	}

	/**
	 * Reads a whole file with the calibration it holds, every location and no rescue.
	 */
	public static CRDFileData read( String path, Predicate<Object> shouldContinue ) throws Exception
	{
		CRDFileData result = new CRDFileData();
		// No clock shift, tallies and vehicles both kept, and maxVehicles 0, which means no cap;
		// the empty factors leave the file's K values in force.
		new CRDReader().doProduce( new NextLineProducer_List( Files.readAllLines( Paths.get( path ) ) ), shouldContinue, 0, false, false, 0, false, 0, new CulwayCalibrationFactors(), result );
		return result;
	}

	public CRDDataFile load( File input, int locid, boolean rescueDDLCars, boolean rescueDDLCVs, int clockShiftMins, boolean talliesOnly, int maxVehicles, CulwayCalibrationFactors cal ) throws Exception
	{
		CRDDataFile result = new CRDDataFile();
		// No shouldContinue test is given, so the whole file is read.
		doProduce( new NextLineProducer_List( Files.readAllLines( input.toPath() ) ), null, locid, rescueDDLCars, rescueDDLCVs, clockShiftMins, talliesOnly, maxVehicles, cal, result );
		return result;
	}

	/**
	 * As the other doProduce, with the calibration given as strings under the option keys sens,
	 * inf, nlp, steer, det and car; a null value leaves the file's factor.
	 */
	public void doProduce( NextLineProducer_List src, Predicate<Object> shouldContinue, int locid, boolean rescueDDLCars, boolean rescueDDLCVs, int clockShiftMins, boolean talliesOnly, int maxVehicles, Map<String, String> cal, CRDDataFile out ) throws Exception
	{
		// Keys absent from the map leave the factor NaN, that is unset. A value that is not a
		// number throws NumberFormatException before any line is read.
		CulwayCalibrationFactors factors = new CulwayCalibrationFactors();
		if( cal.get( "sens" ) != null ) factors.setSensitivity( Double.parseDouble( cal.get( "sens" ) ) );
		if( cal.get( "inf" ) != null ) factors.setInfluenceLength( Double.parseDouble( cal.get( "inf" ) ) );
		if( cal.get( "nlp" ) != null ) factors.setNonLinearPower( Double.parseDouble( cal.get( "nlp" ) ) );
		if( cal.get( "steer" ) != null ) factors.setSteerFactor( Double.parseDouble( cal.get( "steer" ) ) );
		if( cal.get( "det" ) != null ) factors.setDetectorSpacing( Double.parseDouble( cal.get( "det" ) ) );
		if( cal.get( "car" ) != null ) factors.setCarThresh( Double.parseDouble( cal.get( "car" ) ) );
		doProduce( src, shouldContinue, locid, rescueDDLCars, rescueDDLCVs, clockShiftMins, talliesOnly, maxVehicles, factors, out );
	}

	/**
	 * Reads records into out. locid 0 keeps every location, another value only that one;
	 * clockShiftMins is added to every time; talliesOnly skips the vehicles; maxVehicles above 0
	 * stops keeping vehicles at that many. The factors set in overrides replace the file's.
	 */
	public void doProduce( NextLineProducer_List src, Predicate<Object> shouldContinue, int locid, boolean rescueDDLCars, boolean rescueDDLCVs, int clockShiftMins, boolean talliesOnly, int maxVehicles, CulwayCalibrationFactors overrides, CRDDataFile out ) throws Exception
	{
		// Before any K line, only the overrides are set. Every other factor is NaN, and that makes
		// speeds and masses NaN.
		CulwayCalibrationFactors cal = new CulwayCalibrationFactors().overriddenBy( overrides );
		// Last good speed in m/s per location, so a vehicle with a missed detector borrows the
		// speed of the previous vehicle at its own location only.
		Map<Integer, Double> lastSpeedMps = new HashMap<>();
		// day stays -1 until the first D record, which T and V records require. lastTime stays 0
		// until the first T or V record, and comments take it.
		long day = -1, lastTime = 0;
		int lineNo = 0;
		for( String line = src.next(); line != null; line = src.next() )
		{
			lineNo++;
			// shouldContinue sees every raw line, blanks and comments included. A false result
			// stops reading and keeps what was collected so far.
			if( shouldContinue != null && !shouldContinue.test( line ) ) break;
			if( line.isEmpty() ) continue;
			// Comment lines are taken whole, before splitting, so commas in them do not matter;
			// every double quote in them is removed.
			if( line.charAt( 0 ) == '"' )
			{
				out.comments.add( new CRDCommentRec( lastTime, line.replace( "\"", "" ).trim() ) );
				continue;
			}
			String[] f = RawFmtUtils.split( line, ',' );
			if( f[0].equals( "K" ) )
			{
				CulwayCalibrationFactors inFile = new CulwayCalibrationFactors();
				inFile.setSensitivity( Double.parseDouble( f[1] ) );
				inFile.setInfluenceLength( Double.parseDouble( f[2] ) );
				inFile.setNonLinearPower( Double.parseDouble( f[3] ) );
				inFile.setSteerFactor( Double.parseDouble( f[4] ) );
				inFile.setDetectorSpacing( Double.parseDouble( f[5] ) );
				inFile.setCarThresh( Double.parseDouble( f[6] ) );
				// Each K line starts again from its own six values, so a later K replaces an
				// earlier one completely; overrides still win field by field.
				cal = inFile.overriddenBy( overrides );
				continue;
			}
			if( f[0].equals( "D" ) )
			{
				// The start of that day as parsed by the ISO date-only format; the times of day
				// are added to it.
				day = RawFmtUtils.ISO8601_DATEONLY().parse( f[1] ).getTime();
				continue;
			}
			// Any record other than a comment, K, D, T or V stops the read with an IOException
			// instead of being skipped. lineNo counts from 1 and includes blank and comment lines,
			// so it matches the file.
			if( !f[0].equals( "T" ) && !f[0].equals( "V" ) ) throw new IOException( "Unknown CRD record at line " + lineNo + ": " + line );
			if( day < 0 ) throw new IOException( "CRD record before any D (date) record at line " + lineNo );
			// T times are HH:mm and V times HH:mm:ss.SSS, and both parse as LocalTime. Example:
			// 08:15:30.250 is 29,730,250 ms, and with clockShiftMins -60 it becomes 26,130,250 ms
			// after day. lastTime is set before the location filter.
			lastTime = day + LocalTime.parse( f[1] ).toNanoOfDay() / 1000000L + clockShiftMins * 60000L;
			int loc = Integer.parseInt( f[2] );
			if( locid != 0 && loc != locid ) continue;
			if( f[0].equals( "T" ) )
			{
				int[] values = new int[17];
				// The 17 values follow the location, in f[3] to f[19]; a shorter line throws
				// ArrayIndexOutOfBoundsException.
				for( int i = 0; i < 17; i++ ) values[i] = Integer.parseInt( f[3 + i] );
				out.tallies.add( new CulwayRawTallyRec( lastTime, values ) );
				continue;
			}
			// Tallies are still read once the vehicle cap is reached. Only V records are skipped,
			// and they are not parsed.
			if( talliesOnly || (maxVehicles > 0 && out.vehicles.size() >= maxVehicles) ) continue;
			int n = Integer.parseInt( f[4] );
			double[] axleMs = new double[n], area = new double[n];
			// axleMs[0] stays 0, the first axle's own time. The n-1 later times start at f[5], and
			// the n areas follow them; for n = 3 the times are f[5] and f[6] and the areas f[7] to
			// f[9].
			for( int i = 1; i < n; i++ ) axleMs[i] = Double.parseDouble( f[4 + i] );
			for( int i = 0; i < n; i++ ) area[i] = Double.parseDouble( f[4 + n + i] );
			CRDVehicleRec veh = new CRDVehicleRec( lastTime, loc, Double.parseDouble( f[3] ), axleMs, area );
			boolean ddl = veh.detectorMs <= 0;
			// Spacing in m times 1000, divided by ms, gives m/s: a 4 m spacing crossed in 200 ms
			// is 20 m/s, or 72 km/h. Only a good detector time updates the location's last speed.
			if( !ddl ) lastSpeedMps.put( loc, cal.getDetectorSpacing() * 1000.0 / veh.detectorMs );
			// A missed-detector vehicle seen before any good one at its location has no speed to
			// borrow, so it is dropped.
			if( !lastSpeedMps.containsKey( loc ) ) continue;
			// Calibration comes before the rescue test because grossKg needs the axle masses.
			veh.calibrate( cal, lastSpeedMps.get( loc ) );
			// Vehicles with a good detector time always pass. If the car threshold is NaN, the
			// comparison is false, so every DDL vehicle is treated as a CV and kept only with
			// rescueDDLCVs.
			if( ddl && !(veh.grossKg() < cal.getCarThresh() ? rescueDDLCars : rescueDDLCVs) ) continue;
			out.vehicles.add( veh );
		}
	}
}
