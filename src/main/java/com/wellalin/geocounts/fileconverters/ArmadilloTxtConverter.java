/*
 * Converts a comma-separated radar text export into the text raw-count format. canConvert accepts
 * a sample of more than two lines whose first line begins with the expected column header.
 * doConvert decodes the file with ArmadilloDecoder; outputToFile then builds per-vehicle class and
 * speed records, with one channel per decoded channel, and writes them through writeGCData, so
 * init must have set a filename maker. A decoded file with no records produces no output and
 * raises a no-data ConverterException.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.houstonradar.ArmadilloDecoder;
import com.wellalin.traffic.codecs.houstonradar.ArmadilloFile;
import com.wellalin.traffic.codecs.houstonradar.ArmadilloVehicleClassifier;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/**
 * 
 * Converts Houston Radar txt file to .txt (as we know it)
 * 
 * 
 * 
 */
public class ArmadilloTxtConverter extends AbstractTrafficFileConverter
{

	@Override
	public GenericCountFileFormat getGenericFormat( File rawfile )
	{
		return GenericCountFileFormat.text;
	}

	@Override
	public boolean canConvert( String fileName, List<String> lines )
	{
		// Needs the header line plus at least two more lines.
		if( lines.size() > 2 && lines.get( 0 ).startsWith( "Date&Time,Speed,Class,Direction" ) ) return true;
		return false;
	}

	@Override
	public String doConvert( File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue ) throws Exception
	{
		ArmadilloDecoder decoder = new ArmadilloDecoder();
		ArmadilloFile data = decoder.load( input.getAbsolutePath() );

		// A fixed station ID, passed on to writeGCData for the filename and the header.
		String stationID = "ARMADILLO";

		File outputFile = outputToFile( dirToWriteData, stationID, data, options.metricOrUSCustomary );

		// throwNoDataFound always throws, so a null outputFile never reaches getName.
		if( outputFile == null ) super.throwNoDataFound( input );

		return outputFile.getName();
	}

	private File outputToFile( File dirToWriteData, String stationID, ArmadilloFile data, boolean metricOrUSCustomary ) throws Exception
	{
		// An empty decode returns null, which doConvert turns into a no-data exception.
		if( data.size() == 0 ) return null;

		WellalinPRNData rawdata = super.createWellalinPRNData( data.rawFile.getName(), data.getStartHour(), null, null );
		rawdata.header.T.TD = TallyDurationEnum.off;
		rawdata.header.T.TC.setAll( "arma3classifier", ArmadilloVehicleClassifier.ArmadilloClasses.values().length - 1, 0 );

		// Channel IDs are 1-based, from 1 to numberOfChannels.
		for( int i = 0; i < data.numberOfChannels(); i++ )
		{
			rawdata.header.S.addChannel( i + 1 );
		}

		rawdata.header.VV.addField( VehicleFieldsEnum.vclass );
		rawdata.header.VV.addField( VehicleFieldsEnum.speed );

		for( int i = 0; i < data.numberOfChannels(); i++ )
		{
			rawdata.header.S.SL.addChannelLabel( i + 1, StationLabelElementField.description, data.getChannelDescription( i + 1 ) );
		}
		
		// set column headers for the station.
		String[] cols = {
				ArmadilloVehicleClassifier.ArmadilloClasses.ERROR.getLabel(),
				ArmadilloVehicleClassifier.ArmadilloClasses.VEH_SM.getLabel(),
				ArmadilloVehicleClassifier.ArmadilloClasses.VEH_MED.getLabel(),
				ArmadilloVehicleClassifier.ArmadilloClasses.VEH_LG.getLabel(),
				};		
		// Each vehicle's class is stored below as its enum ordinal, so this label order has to
		// follow the enum's declaration order.
		StationLabelElementField.TC.setLabels( rawdata.header.S.SL, cols );

		for( ArmadilloFile.ArmadilloRecord rec : data.vehs )
		{
			// The record's channel ID is used as is, so it must fall within the channels added
			// above.
			VehicleRec veh = rawdata.header.VV.create( rec.channelID, rec.dateTime.getTimeInMillis() );
			veh.speedKph = rec.speedKPH;
			veh.otherClassifications.vclassType[0] = rec.vehClass.ordinal();
			rawdata.addObservation( veh );
		}

		// The header start is the decoded start hour when it is positive; otherwise writeGCData
		// derives it from the records before naming the file.
		String fileName = writeGCData( rawdata, stationID, dirToWriteData );

		return new File( dirToWriteData, fileName );
	}
}
