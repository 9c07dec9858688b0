/*
 * Parses a Cross class logger CSV export into CrossClassVehRec objects, one per non-blank line
 * after the column line. Every field is found through the column's position in the first line, so
 * the column order may change. Any missing column, or any unparsable number or time, makes load
 * throw and return nothing.
 */
package com.wellalin.traffic.codecs.cross;

import com.vaultagemedia.apputils.CopyUtils;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a Cross class logger CSV export: the column line
 * "Id,CounterId,Timestamp,Lane,Direction,Speed,Length,Class,Status" (columns found by name), then
 * one vehicle per line.
 */
public class CrossClassDecoder
{
	public List<CrossClassVehRec> load( File input ) throws Exception
	{
		List<String> lines = CopyUtils.loadStrings( input, Integer.MAX_VALUE );
		// The column names are looked up with indexOf, so a missing name gives -1 and the field
		// access throws.
		List<String> cols = Arrays.asList( RawFmtUtils.split( lines.get( 0 ), ',' ) );
		List<CrossClassVehRec> result = new ArrayList<>();
		for( String line : lines.subList( 1, lines.size() ) )
		{
			// Blank lines are skipped, such as a trailing empty line.
			if( line.trim().isEmpty() ) continue;
			String[] f = RawFmtUtils.split( line, ',' );
			CrossClassVehRec r = new CrossClassVehRec();
			r.id = Long.parseLong( f[cols.indexOf( "Id" )] );
			r.counterID = Integer.parseInt( f[cols.indexOf( "CounterId" )] );
			// The timestamp goes through the shared universal date parser, the same one the Hera
			// decoder uses.
			r.time = RawFmtUtils.parseUniversalDateTime23( f[cols.indexOf( "Timestamp" )] );
			r.lane = Integer.parseInt( f[cols.indexOf( "Lane" )] );
			r.speedKph = Double.parseDouble( f[cols.indexOf( "Speed" )] );
			r.lengthMeters = Double.parseDouble( f[cols.indexOf( "Length" )] );
			r.vclass = Integer.parseInt( f[cols.indexOf( "Class" )] );
			r.status = Integer.parseInt( f[cols.indexOf( "Status" )] );
			result.add( r );
		}
		return result;
	}
}
