/*
 * Builds one crossing from a lookup of column values by name, so the text and JSON decoders share
 * the parsing. It then turns the crossing into a Vehicle with its axles.
 */
package com.wellalin.traffic.codecs.kistler;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.function.Function;

/**
 * One crossing of the Kistler logger: vehicle, lane, time, speed (km/h), length (m) and its axles,
 * weights in kg and spacings in m ("|" separated lists; spacing i is the distance from axle i to
 * axle i+1).
 */
public class FullCrossingRecord
{
	public long VehicleID;
	public String MetrologicalID;
	public String Timestamp;
	public int LaneNo;
	public double Speed, Length;
	public double[] AxleWeights = new double[0], AxleSpacings = new double[0];

	static FullCrossingRecord parse( Function<String, String> column, boolean withAxles )
	{
		FullCrossingRecord r = new FullCrossingRecord();
		// Integer and long parsing rejects surrounding spaces, hence the trims; Double.parseDouble
		// below ignores such spaces itself.
		r.VehicleID = Long.parseLong( column.apply( "VehicleID" ).trim() );
		r.MetrologicalID = column.apply( "MetrologicalID" ).trim();
		r.Timestamp = column.apply( "Timestamp" ).trim();
		r.LaneNo = Integer.parseInt( column.apply( "LaneNo" ).trim() );
		r.Speed = Double.parseDouble( column.apply( "Speed" ) );
		r.Length = Double.parseDouble( column.apply( "Length" ) );
		// Without axles both arrays stay empty, so toVehicle adds no axles.
		if( withAxles )
		{
			r.AxleWeights = toDoubles( column.apply( "AxleWeights" ) );
			r.AxleSpacings = toDoubles( column.apply( "AxleSpacings" ) );
		}
		return r;
	}

	private static double[] toDoubles( String list )
	{
		// A blank list gives no values; "8200|7400" gives {8200, 7400}.
		if( list.trim().isEmpty() ) return new double[0];
		String[] parts = list.split( "\\|" );
		double[] result = new double[parts.length];
		for( int i = 0; i < parts.length; i++ ) result[i] = Double.parseDouble( parts[i] );
		return result;
	}

	public long getTime()
	{
		return RawFmtUtils.parseUniversalDateTime23( Timestamp );
	}

	public Vehicle toVehicle()
	{
		Vehicle v = new Vehicle( getTime(), LaneNo );
		v.setVehicleID( VehicleID );
		v.setSpeed( Speed );
		v.setLength( Length );
		// The first axle gets spacing 0 and each later axle the spacing before it, so weights
		// {5000, 7000, 7000} with spacings {3.2, 1.3} give axles (0, 5000), (3.2, 7000), (1.3,
		// 7000); spacings need at least one entry fewer than weights.
		for( int i = 0; i < AxleWeights.length; i++ ) v.addAxle( i == 0 ? 0 : AxleSpacings[i - 1], AxleWeights[i] );
		return v;
	}
}
