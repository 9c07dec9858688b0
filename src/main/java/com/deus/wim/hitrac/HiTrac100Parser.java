/*
 * Reads a HiTrac 100 .wim text file line by line into vehicle records, and counts the lines that
 * fail. When lines carry the temperature, setConfig must be called before load, since parse reads
 * the flag it sets. load opens the reader, which stays open until close, and numbers the accepted
 * records. It hands each split line to parse, whose field layout depends on the variation flag
 * passed to load.
 */
package com.deus.wim.hitrac;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses HiTrac 100 WIM text (.wim), one vehicle per line, comma separated:
 * yyyy-MM-dd,HH:mm:ss.SSS,lane,speed km/h,length m,class,axle count n, then with config "set2"
 * the air temperature (C), then the axles: in variation 1 weight kg and spacing m to the next
 * axle in turn (w1,s1,w2,...,wn), in variation 2 the n weights and then the n-1 spacings. A line
 * that does not parse is counted as an error and skipped.
 */
public class HiTrac100Parser
{
	/**
	 * The parsed vehicles, plus how many lines failed and the 1-based number of the last line that
	 * did.
	 */
	public static class HiTracVecRecordListWithErrors extends ArrayList<HiTracVehicleRecord>
	{
		private static final long serialVersionUID = 1L;
		public int errors = 0, lastErrorLine = 0;

		/**
		 * Adds each lane that has a vehicle, in ascending order.
		 */
		public void getChannels( List<Integer> out )
		{
			for( HiTracVehicleRecord r : this )
				if( !out.contains( r.lane ) ) out.add( r.lane );
			out.sort( null );
		}
	}

	/**
	 * False unless setConfig("set2") is called, so set1 is the default.
	 */
	private boolean withTemperature = false;
	private BufferedReader reader;

	/**
	 * "set1": lines without the temperature; "set2": with it.
	 */
	public void setConfig( String config )
	{
		if( !config.equals( "set1" ) && !config.equals( "set2" ) ) throw new IllegalArgumentException( "Unknown HiTrac config: " + config );
		withTemperature = config.equals( "set2" );
	}

	public HiTracVecRecordListWithErrors load( File input, boolean variation1_or_variation2 ) throws IOException
	{
		HiTracVecRecordListWithErrors result = new HiTracVecRecordListWithErrors();
		// FileReader uses the platform default charset, and the reader stays open until close.
		reader = new BufferedReader( new FileReader( input ) );
		int lineNo = 0;
		for( String line = reader.readLine(); line != null; line = reader.readLine() )
		{
			lineNo++;
			// Blank lines are skipped without counting as errors, but lineNo still advances, so
			// error numbers are physical line numbers.
			if( line.trim().isEmpty() ) continue;
			try
			{
				HiTracVehicleRecord r = parse( RawFmtUtils.split( line, ',' ), variation1_or_variation2 );
				// ids run 1, 2, 3 over accepted records only, so a failed line leaves no gap.
				r.id = result.size() + 1;
				result.add( r );
			}
			catch( RuntimeException e )
			{
				// Any runtime failure while parsing counts as an error, such as a short line, a
				// non-number or a wrong field count. An IOException from reading is not caught and
				// ends load.
				result.errors++;
				result.lastErrorLine = lineNo;
			}
		}
		return result;
	}

	private HiTracVehicleRecord parse( String[] f, boolean variation1 )
	{
		HiTracVehicleRecord r = new HiTracVehicleRecord();
		r.time = RawFmtUtils.parseUniversalDateTime23( f[0].trim() + " " + f[1].trim() );
		// Integer.parseInt rejects surrounding spaces, hence the trims; Double.parseDouble skips
		// them itself.
		r.lane = Integer.parseInt( f[2].trim() );
		r.speedKph = Double.parseDouble( f[3] );
		r.lengthMeters = Double.parseDouble( f[4] );
		r.vclass = Integer.parseInt( f[5].trim() );
		int n = Integer.parseInt( f[6].trim() ), i = 7;
		if( withTemperature ) r.tempAir = Double.parseDouble( f[i++] );
		// Both variations need 2n - 1 axle fields: n = 3 without temperature needs 7 + 5 = 12
		// fields.
		if( f.length != i + 2 * n - 1 ) throw new IllegalArgumentException( "Wrong field count" );
		r.axleKg = new double[n];
		// spacingM has n slots so that it lines up with axleKg; the last slot stays 0.
		r.spacingM = new double[n];
		for( int a = 0; a < n; a++ )
		{
			// With n = 3 and i = 7, variation 1 reads weights at fields 7, 9, 11 and spacings at
			// 8, 10. Variation 2 reads weights at 7, 8, 9 and spacings at 10, 11.
			r.axleKg[a] = Double.parseDouble( f[variation1 ? i + 2 * a : i + a] );
			if( a < n - 1 ) r.spacingM[a] = Double.parseDouble( f[variation1 ? i + 2 * a + 1 : i + n + a] );
		}
		return r;
	}

	public void close() throws IOException
	{
		if( reader != null ) reader.close();
	}
}
