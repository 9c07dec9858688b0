/*
 * Converts an Excel turning-movement-count report into the text raw-count format. canConvert hands
 * the whole file's bytes, as the excel sampling in the base class supplies them, to the decoder's
 * canInterpret. doConvert loads the report and creates a header with no start time. It fills
 * channels and tallies through setTMD, with AurizonCR as the classification rules, and writes the
 * result with writeGCData under the report's station ID. AurizonCR reduces every movement to a
 * motorized total and every crossing to a pedestrian total.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.aurizondatatech.AurizonExcelTMCReportDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class AurizonExcelTMCReportConverter extends AbstractTrafficFileConverter
{

	@Override
	public GenericCountFileFormat getGenericFormat( File f )
	{
		return GenericCountFileFormat.excel;
	}

	@Override
	public boolean canConvert( String fileName, byte[] data )
	{
		AurizonExcelTMCReportDecoder decoder = new AurizonExcelTMCReportDecoder();
		return decoder.canInterpret( data );
	}

	@Override
	protected String doConvert( File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue ) throws Exception
	{
		AurizonExcelTMCReportDecoder decoder = new AurizonExcelTMCReportDecoder();
		AurizonExcelTMCReportDecoder.AurizonTMF tmData = decoder.load( input );

		// A start date of 0 leaves the start time unset, so writeGCData derives it from the
		// tallies that setTMD creates.
		RawTrafficData gcData = super.createWellalinPRNData( input.getName(), 0, null, null );

		ClassificationRelationships class_relationships = new AurizonCR();
		
		super.setTMD( gcData, tmData, class_relationships );

		return super.writeGCData( gcData, tmData.header.getStationID(), dirToWriteData );
	}

	/**
	 * Declares two summary fields, motorized and then pedestrians, and adds counts into the
	 * matching tally totals; the same list instance is returned on every call.
	 */
	static class AurizonCR implements ClassificationRelationships
	{
		private ArrayList<TrafficMonitoringTallyFieldNamespace> summaryFields;
		
		private AurizonCR()
		{
			summaryFields = new ArrayList<TrafficMonitoringTallyFieldNamespace>();
			summaryFields.add( TrafficMonitoringTallyFieldNamespace.motorized );
			summaryFields.add( TrafficMonitoringTallyFieldNamespace.peds );
		}

		@Override
		public boolean setTC( TallyRecordsDef def )
		{
			WKClassificationSystemName._motorized.set( def );
			return true;
		}

		@Override
		public List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields()
		{
			return summaryFields;
		}

		@Override
		public void addClassData( int[] countsVehType, VehicleTallyRec result, UnitsUsed FU ) throws Exception
		{
			// Only index 0 of the class counts is used, added to the running total; a movement not
			// taken (-1) is skipped.
			if( countsVehType[0] > 0 ) result.trafficmonitoring.totalMotorized += countsVehType[0];
		}

		@Override
		public void addCrossingData( int[] cw, int[] acw, VehicleTallyRec result, UnitsUsed FU ) throws Exception
		{
			// Only index 0 of the first rotation's counts is used, the second array is ignored,
			// and counts of zero or less add nothing.
			if( cw[0] > 0 ) result.trafficmonitoring.totalPedestrians += cw[0];
		}
		
	}

}
