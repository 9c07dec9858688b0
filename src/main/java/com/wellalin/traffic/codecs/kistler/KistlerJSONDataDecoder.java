/*
 * Loads the whole JSON download as UTF-8 and turns each element of Vehicles into a
 * FullCrossingRecord. It uses the same column lookup as the text decoder; the download's header
 * items are not read.
 */
package com.wellalin.traffic.codecs.kistler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the logger's JSON download: an object holding the download header items and the array
 * "Vehicles", each crossing an object with the column names of the text download as keys and
 * the axle weights and spacings as arrays.
 */
public class KistlerJSONDataDecoder
{
	public KistlerWIMLoggerDataFile load( File input, boolean withAxles ) throws Exception
	{
		JSONObject root = new JSONObject( new String( Files.readAllBytes( input.toPath() ), StandardCharsets.UTF_8 ) );
		JSONArray vehicles = root.getJSONArray( "Vehicles" );
		KistlerWIMLoggerDataFile result = new KistlerWIMLoggerDataFile();
		for( int i = 0; i < vehicles.length(); i++ )
		{
			JSONObject veh = vehicles.getJSONObject( i );
			// Arrays are joined with '|', the way the text download lists axle values.
			result.vehicles.add( FullCrossingRecord.parse( name -> {
				// JSONObject.get throws when a vehicle lacks the key; numbers come back through
				// toString, so a LaneNo of 2 reads as "2".
				Object value = veh.get( name );
				return value instanceof JSONArray ? ((JSONArray)value).join( "|" ) : value.toString();
			}, withAxles ) );
		}
		return result;
	}
}
