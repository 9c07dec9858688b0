/*
 * Turns a WIMS CSV export into CityLinkVehicleRecord objects. The whole file is loaded into memory
 * and the first line gives the column names. Each later non-blank line is split, and its fields
 * are picked out by name, so column order does not matter. Besides appending records to the
 * caller's list, it counts them per logical lane in the caller's array.
 */
package com.deus.wim.citylink;

import com.vaultagemedia.apputils.CopyUtils;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a WIMS vehicle export: a column line
 * "station_id,departure_timestamp,lane_logical,speed_kmh,length_m,gross_weight_kg,axle_count,class"
 * (columns found by name) and one vehicle per line after it.
 */
public class WIMSReader
{
	/**
	 * Both out and out_countInLanes are appended to, not cleared, so repeated calls add up. The
	 * lane array must be longer than the highest lane number, or the count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void load( File input, List<CityLinkVehicleRecord> out, int[] out_countInLanes ) throws Exception
	{
		List<String> lines = CopyUtils.loadStrings( input, Integer.MAX_VALUE );
		// Column positions are looked up again on each line. A name missing from the header gives
		// index -1, and the field access then throws.
		List<String> cols = Arrays.asList( RawFmtUtils.split( lines.get( 0 ), ',' ) );
		for( String line : lines.subList( 1, lines.size() ) )
		{
			// Blank lines, including a trailing one, are skipped; a short non-blank line fails on
			// its first missing field.
			if( line.trim().isEmpty() ) continue;
			String[] f = RawFmtUtils.split( line, ',' );
			CityLinkVehicleRecord r = new CityLinkVehicleRecord();
			r.departure_timestamp = f[cols.indexOf( "departure_timestamp" )];
			r.lane_logical = Integer.parseInt( f[cols.indexOf( "lane_logical" )] );
			r.speed_kmh = Double.parseDouble( f[cols.indexOf( "speed_kmh" )] );
			r.length_m = Double.parseDouble( f[cols.indexOf( "length_m" )] );
			r.gross_weight_kg = Double.parseDouble( f[cols.indexOf( "gross_weight_kg" )] );
			r.axle_count = Integer.parseInt( f[cols.indexOf( "axle_count" )] );
			r.vclass = Integer.parseInt( f[cols.indexOf( "class" )] );
			out.add( r );
			out_countInLanes[r.lane_logical]++;
		}
	}
}
