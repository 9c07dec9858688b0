/*
 * Reads the INF text block that opens a HiTrac binary file, and derives the site ID from a file
 * name. read takes bytes one at a time. It therefore stops exactly after the line feed of the END
 * line, leaving the stream at the data that follows.
 */
package com.deus.wim.hitrac;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the INF block that opens a HiTrac binary file: "key=value" text lines, each ended by a
 * line feed, up to the line "END". Items: Site, Start (yyyy-MM-dd HH:mm:ss.SSS, the time vehicle
 * offsets count from).
 */
public class HiTracBinInfFileReader
{
	/**
	 * The site ID of a file named "site_anything.tdcz".
	 */
	public static String parseFileName( File f )
	{
		int pos = f.getName().indexOf( '_' );
		// A name with no underscore, or with one at the start, has no site ID.
		if( pos <= 0 ) throw new IllegalArgumentException( "HiTrac file name must be site_name.tdcz: " + f.getName() );
		return f.getName().substring( 0, pos );
	}

	static Map<String, String> read( DataInputStream in ) throws IOException
	{
		Map<String, String> result = new HashMap<>();
		StringBuilder line = new StringBuilder();
		for( int c = in.read(); c >= 0; c = in.read() )
		{
			if( c != '\n' )
			{
				// Each byte becomes one char; a carriage return stays part of the line, so "END\r"
				// would not end the block.
				line.append( (char)c );
				continue;
			}
			if( line.toString().equals( "END" ) ) return result;
			int eq = line.indexOf( "=" );
			if( eq < 0 ) throw new IOException( "INF line without '=': " + line );
			// The value is everything after the first '=', and a repeated key keeps its last
			// value.
			result.put( line.substring( 0, eq ), line.substring( eq + 1 ) );
			line.setLength( 0 );
		}
		// Also reached when the last line has no line feed.
		throw new IOException( "INF block has no END line" );
	}
}
