package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.deltasoftwaresolutions.TMCExcelDeltaIntersectionReportDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.io.File;
import java.util.function.Predicate;

/** Converts a DeltaSoftwareSolutions TMC report to Wellalin format. 
 * The file is a proprietary MS Excel format. 
 * **/
public class DeltaSoftwareSolutionsExcelIntersectionReportConverter extends AbstractTrafficFileConverter {


	@Override
	public GenericCountFileFormat getGenericFormat(final File f) {
		return GenericCountFileFormat.excel;
	}

	@Override
	public boolean canConvert(final String fileName, final byte[] data) {
		// Closed in finally so the decoder is released whether canInterpret returns or throws.
		final TMCExcelDeltaIntersectionReportDecoder decoder = new TMCExcelDeltaIntersectionReportDecoder();
		try {
			return decoder.canInterpret(data);
		}
		finally	{
			decoder.close();
		}
	}


	@Override
	protected String doConvert(final File input, final File dirToWriteData, final GeoCountsRawFileConverterOptions options, final Predicate<Object> shouldContinue) throws Exception {
		final TMCExcelDeltaIntersectionReportDecoder decoder = new TMCExcelDeltaIntersectionReportDecoder();
		final TMCExcelDeltaIntersectionReportDecoder.DeltaSS_TMC_Data mbData;
		// The decoder is closed as soon as the report is loaded, or fails to load. Everything below
		// reads only from the loaded data.
		try {
			mbData = decoder.load(input);
		}
		finally	{
			decoder.close();
		}

		final RawTrafficData gcData = super.createWellalinPRNData(input.getName(), mbData.header.getDate(), null, null);
		gcData.header.S.SA = mbData.header.ProjectNumber;
		// Tallies are fixed at 15-minute periods, and the class count comes from the report
		// header.
		gcData.header.T.TD = TallyDurationEnum.m15; 
		gcData.header.T.TC.setAll(null, mbData.header.numberOfClasses(), 1);
		gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);

		// One channel per lane of each approach, numbered on across the approaches, and their tallies.
		DeltaSoftwareSolutionsExcelMidblockReportConverter.addLaneChannelsAndTallies(gcData, mbData);

		gcData.setStationStartStopFromTallies(true); // the above is all the info we have, so calculate the StationElement's date range directly from the tallies

		// The output is keyed by the station ID from the report header.
		return super.writeGCData(gcData, mbData.header.getStationID(), dirToWriteData);
	}



}
