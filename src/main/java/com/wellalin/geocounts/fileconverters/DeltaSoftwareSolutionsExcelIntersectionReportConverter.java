package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.deltasoftwaresolutions.TMCExcelDeltaIntersectionReportDecoder;
import com.wellalin.traffic.codecs.deltasoftwaresolutions.TMCExcelDeltaMidblockReportDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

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

		// One channel per lane of each approach, numbered on across the approaches.
		for (final TMCExcelDeltaMidblockReportDecoder.DSS_DirTab dirtab : mbData.header.allDirs()) {
			for (int l = 0; l < dirtab.lanes; l++) {
				final int ch = gcData.header.S.getNumberOfChannels() + 1;
				final ChannelData channel = gcData.header.S.addChannel(ch);
				channel.to1.setDir(dirtab.dir);
				channel.to1.lane = ChannelLaneData.fromCode(l + 1);
				dirtab.setChannel(l, ch);
			}
		}

		// A 15-minute tally for each channel and time the report counted.
		for (final Long date: mbData.getTimes()) {
			final long hourTime = RawFmtUtils.trimHour(date).getTimeInMillis();
			final int periodID = gcData.header.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(date));
			for (final ChannelData channel: gcData.header.S.getAllChannels()) {
				final VehicleTallyRec tally = gcData.header.T.create(channel.getChannelID(), periodID, hourTime);
				if (mbData.addDataToTally(date, tally))
					gcData.addTally(tally);
			}
		}

		gcData.setStationStartStopFromTallies(true); // the above is all the info we have, so calculate the StationElement's date range directly from the tallies

		// The output is keyed by the station ID from the report header.
		return super.writeGCData(gcData, mbData.header.getStationID(), dirToWriteData);
	}



}
