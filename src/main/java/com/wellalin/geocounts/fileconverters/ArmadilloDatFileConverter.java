/*
 * Converts a binary radar .dat file into the text raw-count format, with one record per vehicle.
 * canConvert checks packet framing in the sampled bytes. doConvert loads the file through
 * DatFileDecoder and builds a header with speed, length, class and air-temperature fields on a
 * single channel. It derives each vehicle's class from its length and writes the result directly,
 * under a name built from the station ID and the start time trimmed to the hour. debug prints the
 * decoded tallies and vehicles to standard output.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.houstonradar.DatFileDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.function.Predicate;

/**
 * 
 * Converts Houston Radar .dat file to .txt (as we know it)
 * 
 * 
 * 
 */
public class ArmadilloDatFileConverter extends AbstractTrafficFileConverter
{

	@Override
	public GenericCountFileFormat getGenericFormat( File rawfile )
	{
		return GenericCountFileFormat.binary;
	}

	@Override
	public boolean canConvert( String fileName, byte[] data )
	{
		// The sample's first byte must be the packet marker.
		if( data[0] != (byte)0xAA ) return false; // all packets start with 0xaa

		// the second byte is the packet length, so the next packet's 0xAA is expected at that offset
		int len = data[1] & 0xFF;
		// The length byte is masked to 0–255; for example, if data[1] is 0x20, the next marker
		// must sit at offset 32.
		int nextAA = data[len];
		if( nextAA == (byte)0xaa ) return true;
		return false;
	}

	@Override
	protected String doConvert( File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue ) throws Exception
	{
		DatFileDecoder decoder = new DatFileDecoder();
		DatFileDecoder.ArmadilloDatFile datfile = decoder.load( input );
		decoder.close();
		
		// The same fixed ID goes into both the header and the filename.
		String stationID = "UNKNOWN";

		RawTrafficData result = super.createWellalinPRNData( input.getName(), datfile.getFirstTime(), null, null );
		
		result.header.VV.addField( VehicleFieldsEnum.speed );
		result.header.VV.addField( VehicleFieldsEnum.length );
		result.header.VV.addField( VehicleFieldsEnum.vclass );
		result.header.VV.addField( VehicleFieldsEnum.tempair );
		
		
		// Tallies are switched off; only per-vehicle records are written.
		result.header.T.TD = TallyDurationEnum.off;
		// A three-class system that matches the length thresholds applied below.
		WKClassificationSystemName._motorcyclecartruck.set( result.header.T );
		
		result.header.S.SI.set( stationID );
		result.header.S.addChannel( 1 );
		result.header.S.SR.set( datfile.getFirstTime(), datfile.getLastTime() );

		// For example "site1.dat" becomes "site1"; a name without a dot is kept whole.
		String desc = input.getName(); // default title for station - filename
		int pos1 = desc.lastIndexOf( '.' );
		if( pos1 > -1 ) desc = desc.substring( 0, pos1 );
		result.header.S.SL.addStationLabel( StationLabelElementField.description, desc );
		
		RawTrafficDataFilename fileName = new RawTrafficDataFilename();
		fileName.setStationID( stationID );
		// The file is named here and written directly rather than through writeGCData, so this
		// converter does not need the filename maker set by init.
		fileName.setStartDate( RawFmtUtils.trimHour( datfile.getFirstTime() ) );
		
		for( DatFileDecoder.DatFileVehiclePlatoon platoon: datfile.vehicles )
		{
			for( DatFileDecoder.DatFileVeh veh: platoon.getVehicles() )
			{
				// Vehicles that fail OK() produce no record.
				if( veh.OK() )
				{
					VehicleRec vehRec = result.header.VV.create( 1, veh.getTime() );
					vehRec.speedKph = veh.speedKph;
					vehRec.getTemperature().air.set( veh.getDegreesC() );
					// Example: 150 tenths is 15 ft, about 4.57 m, which gives class 3; 50 gives
					// about 1.52 m (class 1); 80 gives about 2.44 m (class 2).
					vehRec.lengthMeters = veh.length * RawFmtUtils.METRES_PER_FOOT / 10.0; // tenths of feet to metres
					if(  vehRec.lengthMeters < 2.0 ) vehRec.otherClassifications.vclassType[0] = 1;  // under 2 m: motorcycle
					else if( vehRec.lengthMeters >= 3.0 ) vehRec.otherClassifications.vclassType[0] = 3; // 3 m and over: truck
					else vehRec.otherClassifications.vclassType[0] = 2;
					result.addObservation( vehRec );
				}
			}
		}
		
		File file = new File( dirToWriteData, fileName.toString() );
		// serialize all data
		RawTrafficDataFileTXTEncoder.writeData( file, result );

		return file.getName();
	}
	
	private void debug(DatFileDecoder.ArmadilloDatFile datfile)
	{
		for( DatFileDecoder.DatFileTally rec: datfile.tallies )
		{
			System.out.print( rec.ID + " " + RawFmtUtils.ISO8601_MSECS_format( rec.getTime() ) );
			System.out.print( ' ' );
			System.out.println( rec.getDegreesC() + " " + rec.getVolts() );
		}
		
		int recID = 0;
		for( DatFileDecoder.DatFileVehiclePlatoon rec: datfile.vehicles )
		{
			for( DatFileDecoder.DatFileVeh veh: rec.getVehicles() )
			{
				System.out.print( rec.ID + " " + RawFmtUtils.ISO8601_MSECS_format( veh.getTime() ) );
				System.out.print( ' ' );
				int speed = veh.speedKph;
				if( speed < 100 ) System.out.print( ' ' );
				if( speed < 10 ) System.out.print( ' ' );
				
				System.out.print( speed );
				System.out.print( ' ' );
				System.out.print( veh.length );
				System.out.println();
			}
			
			// Printing stops once 501 platoons have been printed.
			if( ++recID > 500 ) 
				break; 
		}

	}

}
