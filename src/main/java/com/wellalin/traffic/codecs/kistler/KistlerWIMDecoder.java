/*
 * Reads the whole download into lines and takes the first line starting VehicleID as the column
 * names. Every later non-blank line is parsed as one crossing, with each value looked up by its
 * column name, so column order may vary. A file without that line yields no crossings.
 */
package com.wellalin.traffic.codecs.kistler;

import com.vaultagemedia.apputils.CopyUtils;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the logger's semicolon separated download. Six header lines ("Time of Download;..." first)
 * are followed by the column line starting "VehicleID", then one crossing per line, read by
 * column name.
 */
public class KistlerWIMDecoder
{
	public KistlerWIMLoggerDataFile load( File input, boolean withAxles ) throws Exception
	{
		KistlerWIMLoggerDataFile result = new KistlerWIMLoggerDataFile();
		List<String> lines = CopyUtils.loadStrings( input, Integer.MAX_VALUE );
		List<String> columns = null;
		for( String line : lines )
		{
			if( line.trim().isEmpty() ) continue;
			String[] fields = RawFmtUtils.split( line, ';' );
			if( columns == null )
			{
				// Header lines before the column line are skipped.
				if( line.startsWith( "VehicleID" ) ) columns = Arrays.asList( fields );
				continue;
			}
			// The lambda needs an effectively final copy because columns is reassigned; a name
			// absent from the column line gives index -1, and the lookup then throws.
			List<String> cols = columns;
			result.vehicles.add( FullCrossingRecord.parse( name -> fields[cols.indexOf( name )], withAxles ) );
		}
		return result;
	}
}
