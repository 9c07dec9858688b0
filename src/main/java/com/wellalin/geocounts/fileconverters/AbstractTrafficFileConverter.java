/*
 * Base class for converters that turn a raw traffic count file into the text raw-count format
 * written by RawTrafficDataFileTXTEncoder. canConvert chooses how to sample the file from the
 * subclass's generic format: the first lines for text, delimited and xml, the first bytes for
 * binary, and the whole file for excel. It passes that sample to one of the subclass canConvert
 * overloads and turns any exception into false. convert and apply wrap the subclass doConvert,
 * which typically builds a RawTrafficData with createWellalinPRNData, fills it (setTMD for
 * turning-movement data) and writes it with writeGCData, returning the output file name. init must
 * run before writeGCData, because the filename maker is only set there; the registry key only
 * enriches the producer string.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.processor.TurningMovementData;
import com.vaultagemedia.apputils.CopyUtils;
import com.vaultagemedia.io.Zipper;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.SimpleContinuePredicate;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.CrossingUtils;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;
import geocounts.traffic.formats.TallyCountField;
import geocounts.traffic.formats.TimedObject;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKTimelessFileID;
import geocounts.traffic.formats.operators.RemoveVehicleClasses;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;

public abstract class AbstractTrafficFileConverter implements GeoCountsRawFileConverter, BinaryOperator<File>
{
	/**
	 * MAX_SAMPLE_LINES caps how many lines canConvertText loads; MAX_SAMPLE_BYTES sizes the sample
	 * buffer for binary files.
	 */
	protected final int MAX_SAMPLE_LINES = 30, MAX_SAMPLE_BYTES = 512;

	/**
	 * Set only by init; writeGCData calls it to name the output file, so it must be set before any
	 * conversion that writes through writeGCData.
	 */
	private UniqueGCRawFilenameMaker filenameMaker;
	/**
	 * May be null, in which case setGKandProducer writes the producer string without a registry
	 * name, description or version.
	 */
	private TrafficCountConverterRegistry myKey;

	/**
	 * Encoded into the GK field of every header passed through setGKandProducer.
	 */
	public static final String GK_ENCODER = "GCAutomaticConverter";

	protected final void init( UniqueGCRawFilenameMaker maker, TrafficCountConverterRegistry key )
	{
		filenameMaker = maker;
		myKey = key;
	}

	/**
	 * apply uses these default options for conversions made without caller-supplied options.
	 */
	@Override
	public GeoCountsRawFileConverterOptions createOptions()
	{
		return new GeoCountsRawFileConverterOptions();
	}

	/**
	 * Not required to be implemented.
	 */
	public RawTrafficDataHeader convertHeader( File input ) throws Exception
	{
		// The default returns null, so callers must treat null as "no header available".
		return null;
	}

	@Override
	public final String convert( File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue ) throws ConverterException
	{
		try
		{
			return doConvert( input, dirToWriteData, options, shouldContinue );
		}
		catch( Exception e )
		{
			// A ConverterException passes through unchanged so its message and context value
			// survive; any other exception is wrapped with this converter as its source.
			if( e instanceof ConverterException ) throw (ConverterException)e;
			throw new ConverterException( this, e );
		}
	}
	
	/**
	 * Not required to be implemented.
	 */
	public RawTrafficDataPlusFilename loadText( List<String> rawLines, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue ) throws Exception
	{
		return null;
	}

	/**
	 * Writes into dirToWriteData and returns only the output file's name, which apply resolves
	 * against that directory.
	 */
	protected abstract String doConvert( File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue ) throws Exception;

	/**
	 * 
	 * @param file
	 * @return True if generic format is text, delimited, excel, binary or xml and canConvert(filename, data) returns true.
	 */
	@Override
	public final boolean canConvert( File file )
	{
		try
		{
			// A null format would make the switch throw a NullPointerException, which the catch
			// below turns into false.
			GenericCountFileFormat fmt = getGenericFormat( file );
			switch( fmt )
			{
			case delimited:
				return canConvertText( file );
			case text:
				return canConvertText( file );
			case binary:
				// For binary files only the first MAX_SAMPLE_BYTES bytes are sampled.
				return canConvertBinary( file, MAX_SAMPLE_BYTES );
			case excel:
				// For excel files the buffer is the whole file length, so the subclass sees the
				// complete workbook bytes.
				return canConvertBinary( file, (int)file.length() );
			case xml:
				return canConvertText( file );
							
			}
			
			// Any format without a case here is never claimed.
			return false;

		}
		catch( Exception le )
		{
			// Any failure while sampling or checking, including an exception thrown by a subclass
			// overload, means the file is not claimed.
			return false;
		}
	}

	private boolean canConvertText( File file ) throws Exception
	{
		List<String> lines = CopyUtils.loadStrings( file, MAX_SAMPLE_LINES );
		// An empty file is rejected here, so the subclass overload is only called with at least
		// one line.
		if (lines.size() == 0) return false;
		return canConvert( file.getName(), lines );
	}

	private boolean canConvertBinary( File file, int sampleBytes ) throws Exception
	{
		// The buffer always has sampleBytes length whatever the file size; any bytes that read
		// does not fill keep Java's default of zero.
		byte[] data = new byte[sampleBytes];
		FileInputStream fis = new FileInputStream( file );
		try
		{
			fis.read( data );
		}
		finally
		{
			// Closed in finally so the stream is released even when read throws.
			fis.close();
		}
		return canConvert( file.getName(), data );
	}

	/**
	 * A subclass implements this method for any kind of binary file and lets superclass handle the loading and sampling.
	 * @param fileName
	 * @param data
	 * @return True if the file can be converted, false if not.
	 */
	public boolean canConvert( String fileName, byte[] data )
	{
		return false;
	}

	/**
	 * A subclass implements this method for any kind of text file and lets superclass handle the loading and sampling.
	 * @param fileName
	 * @param lines
	 * @return True if the file can be converted, false if not.
	 */
	public boolean canConvert( String fileName, List<String> lines )
	{
		return false;
	}

	/**
	 * Always throws; contextValue travels with the exception, for example a file name or a method
	 * name.
	 */
	protected void throwConvertException( String message, Object contextValue ) throws ConverterException
	{
		throw new ConverterException( this, message, contextValue );
	}
	
	protected void throwNoDataFound( File file ) throws ConverterException
	{
		throwConvertException( "No data found in file", file.getName() );
	}

	/**
	 * The header gets GK and producer, the source file name, and the station fields given; a
	 * startDate of 0 or less, a null deviceSN or a null latLng leave the matching field unset. FD
	 * is stamped with the time of creation, not the time of writing.
	 */
	protected WellalinPRNData createWellalinPRNData( String sourceFilename, long startDate, String deviceSN, double[] latLng )
	{
		WellalinPRNData data = new WellalinPRNData();
		setGKandProducer( data );
		data.header.F.FV.addSource( sourceFilename );
		if( deviceSN != null ) data.header.S.SN.add( deviceSN );
		if( startDate > 0 ) data.header.S.SR.setStartTime( startDate );
		if( latLng != null ) data.header.S.SG.setLatLng( latLng );
		data.header.F.FD = System.currentTimeMillis();
		return data;
	}

	/**
	 * Example: with a key the producer reads "Traffic Server 176900 - [NAME] description
	 * (version)", with " (version)" only when the version is non-null; without a key it is just
	 * "Traffic Server 176900".
	 */
	protected void setGKandProducer( RawTrafficData data )
	{
		data.header.GK.encodeFrom( GK_ENCODER );
		StringBuilder producerVersion = new StringBuilder( "Traffic Server " );
		producerVersion.append( 176900 );
		if( myKey != null )
		{
			producerVersion.append( " - [" );
			producerVersion.append( myKey.name() );
			producerVersion.append( "] " );
			producerVersion.append( myKey.info.description );

			if( myKey.info.version != null )
			{
				producerVersion.append( ' ' );
				producerVersion.append( '(' );
				producerVersion.append( myKey.info.version );
				producerVersion.append( ')' );
			}
		}
		data.header.F.FV.producerVersion = producerVersion.toString();
	}

	/**
	 * Channels must be fully set up before the tally loop, because that loop creates one tally per
	 * channel for each time period.
	 */
	protected void setTMD( RawTrafficData data, TurningMovementData tmd, ClassificationRelationships class_relationships ) throws Exception
	{
		// Only the end time is set here; if the caller left the start time unset, writeGCData
		// later derives it from the tallies.
		data.header.S.SR.setEndTime( tmd.getLastTimePeriod().getEndTime() );

		class_relationships.setTC( data.header.T );
		List<TrafficMonitoringTallyFieldNamespace> countSummaryFields = class_relationships.getCountSummaryFields();
		for( TallyCountField tcf : countSummaryFields )
		{
			data.header.T.TF.addField( tcf );
		}
		data.header.T.setPeriod( tmd.getIntervalMins() );
		// Turn channel IDs run consecutively from 1, approach by approach and then destination by
		// destination, over direction codes 1 to 8; for example, if only turns 1→3 and 2→5 exist,
		// they get IDs 1 and 2.
		int channelID = 1;

		// Set up turning movements
		for( int approachDir = 1; approachDir <= 8; approachDir++ )
		{
			ChannelDirEnum approach = ChannelDirEnum.fromCode( approachDir );
			for( int destinationDir = 1; destinationDir <= 8; destinationDir++ )
			{
				if( tmd.hasTurn( approachDir, destinationDir ) )
				{
					ChannelData ch = data.header.S.addChannel( channelID );
					channelID++;
					ch.setTo( destinationDir, 1, false ); // set 'to' direction
					ch.from.setDir( approach );
					ch.from.lane = ChannelLaneData.fromCode( 1 ); // For turning movement counts, the lane is always 1.
				}
			}
		}
		for( int approachDir = 1; approachDir <= 8; approachDir++ )
		{
			ChannelDirEnum approach = ChannelDirEnum.fromCode( approachDir );
			TurningMovementData.TypeOfCrossingDataEnum crossingType = tmd.getCrossingType( approachDir );
			// Ordinal 0 means the approach has no crossing data; any other type adds a crossing
			// channel, flagged as combined or separate.
			if( crossingType.ordinal() > 0 )
			{
				boolean combined_or_separate = crossingType == TurningMovementData.TypeOfCrossingDataEnum.combined;
				CrossingUtils.addChannelAsIntersectionCrossing( data.header.S, approach, combined_or_separate );
			}
		}

		for( TurningMovementData.TimePeriod tp : tmd.getAllTimePeriods() )
		{
			int period = 0;
			// Sub-hourly intervals get an index within the hour from the period's starting minute;
			// intervals of 60 minutes or more use period 0.
			if( data.header.T.TD.minutes < 60 ) period = data.header.T.TD.getHourlySubPeriod( tp.startingMinute );

			// Every channel, including crossing channels, gets a tally for each period even when
			// no counts are found for it.
			for( ChannelData ch : data.header.getAllChannels() )
			{
				// create observation data.
				VehicleTallyRec vtr = data.header.T.create( ch.getChannelID(), period, tp.getTime() );
				data.addTally( vtr );

				if( !CrossingUtils.isCrossing( ch ) )
				{
					// get traffic monitoring data.
					int[] classCounts = tmd.getTMCounts( tp, ch.from.getDir().getCode(), ch.to1.getDir().getCode() );
					// When no counts exist for this movement, the tally stays as created.
					if( classCounts != null ) class_relationships.addClassData( classCounts, vtr, data.header.F.FU );
				}
				else
				{
					// crossings - load up separate counts and add as appropriate to result
					int[] cw_raw = null, acw_raw = null;
					try
					{
						// Crossing counts are looked up by the channel's 'to' direction, once for
						// each rotation flag.
						cw_raw = tmd.getCrossingCounts( tp, ch.to1.getDir().getCode(), true );
						acw_raw = tmd.getCrossingCounts( tp, ch.to1.getDir().getCode(), false );

						// Only the first array has to be non-null; the second may reach
						// addCrossingData as null.
						if( cw_raw != null ) class_relationships.addCrossingData( cw_raw, acw_raw, vtr, data.header.F.FU );
					}
					catch( Exception ex )
					{
						// A failure on one crossing is printed and the loop goes on, so the
						// remaining channels and periods are still filled.
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The start time must exist before naming, because the filename maker is given a calendar
	 * built from it; when it is missing, it is derived from the tallies first.
	 */
	public String writeGCData( RawTrafficData gcData, String stationID, File outputToDir ) throws Exception
	{
		if(! gcData.header.S.SR.hasStartTime() ) gcData.setStationStartStopFromTallies( true );
		
		// create output filename
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar( gcData.header.S.SR.getStartTime() );
		File outputFile = filenameMaker.create( stationID, gc, outputToDir );

		// Without this, the header could carry a station ID that differs from the one in the
		// filename.
		gcData.header.S.SI.set( stationID ); // set the internal station ID to the one used for the output filename.
		RawTrafficDataFileTXTEncoder.writeData( outputFile, gcData );
		return outputFile.getName();
	}
	
	/**
	 * Unlike writeGCData, this builds a timeless name from the station and file ID, does not use
	 * the filename maker and leaves the header's station ID as it is.
	 */
	public String writeGCRealTimeData( RawTrafficData gcData, String stationID, WKTimelessFileID fileID, File outputToDir ) throws Exception
	{
		if(! gcData.header.S.SR.hasStartTime() ) gcData.setStationStartStopFromTallies( true );
		
		RawTrafficDataFilename fn = RawTrafficDataFilename.createTimeless( stationID, fileID );
		File outputFile = new File( outputToDir, fn.toString() );
		RawTrafficDataFileTXTEncoder.writeData( outputFile, gcData );
		return outputFile.getName();
	}
	
	protected static void removeClasses( RawTrafficData data, int... classIDs ) throws Exception
	{
		new RemoveVehicleClasses( classIDs ).operate( data );
	}

	/**
	 * Entries may be File objects or anything whose toString is a path, and nulls are skipped.
	 * Keying the map by path drops duplicates. Any old zip is deleted first, and the sources are
	 * deleted only after zipList returns, so a failed zip leaves them in place.
	 */
	protected static void zip( Collection<? extends Object> fileNames, File outputZip, boolean deleteSourcefiles ) throws Exception
	{
		outputZip.delete();
		List<File> allFiles = new ArrayList<File>();
		HashMap<String, String> listOfFileNames = new HashMap<String, String>();
		for( Object f : fileNames )
		{
			if( f instanceof File )
			{
				File file = (File)f;
				listOfFileNames.put( file.getAbsolutePath(), null );
				allFiles.add( file );
			}
			else if( f != null )
			{
				listOfFileNames.put( f.toString(), null );
				allFiles.add( new File( f.toString() ) );
			}

		}

		Zipper.zipList( listOfFileNames, outputZip.getAbsolutePath() );
		if( deleteSourcefiles )
		{
			for( File f : allFiles )
			{
				f.delete();
			}
		}
	}

	/**
	 * As a BinaryOperator the second file is the output directory; null writes beside the input.
	 * Checked exceptions become RuntimeException because apply cannot declare them.
	 */
	@Override
	public final File apply( File rawFile, File dirToWriteData )
	{
		try
		{
			if( dirToWriteData == null ) dirToWriteData = rawFile.getParentFile();
			String fileName = convert( rawFile, dirToWriteData, createOptions(), new SimpleContinuePredicate() );
			return new File( dirToWriteData, fileName );
		}
		catch( Exception ex )
		{
			throw new RuntimeException( ex );
		}
	}

	public void fetchRawRecords( File input, Iterable<Long> times, Predicate<TimedObject> outputRaw ) throws Exception
	{
		// This base behaviour always throws a ConverterException with "fetchRawRecords" as its
		// context value.
		throwConvertException( "Not implemented", "fetchRawRecords" );
	}

}
