package com.wellalin.geocounts.fileconverters;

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

/** Converts a DeltaSoftwareSolutions Midblock report to Wellalin format. 
 * The file is a proprietary MS Excel format. 
 * **/
public class DeltaSoftwareSolutionsExcelMidblockReportConverter extends AbstractTrafficFileConverter {


	@Override
	public GenericCountFileFormat getGenericFormat(final File f) {
		return GenericCountFileFormat.excel;
	}

	@Override
	public boolean canConvert(final String fileName, final byte[] data) {
		final TMCExcelDeltaMidblockReportDecoder decoder = new TMCExcelDeltaMidblockReportDecoder();
		try {
			return decoder.canInterpret(data);
		}
		finally	{
			decoder.close();
		}
	}


	@Override
	protected String doConvert(final File input, final File dirToWriteData, final GeoCountsRawFileConverterOptions options, final Predicate<Object> shouldContinue) throws Exception {
		final TMCExcelDeltaMidblockReportDecoder decoder = new TMCExcelDeltaMidblockReportDecoder();
		final TMCExcelDeltaMidblockReportDecoder.DeltaSS_Data mbData;
		try {
			mbData = decoder.load(input);
		}
		finally	{
			decoder.close();
		}

		final RawTrafficData gcData = super.createWellalinPRNData(input.getName(), mbData.header.getDate(), null, null);
		gcData.header.S.SA = mbData.header.ProjectNumber;
		gcData.header.T.TD = TallyDurationEnum.m15; 
		gcData.header.T.TC.setAll(null, mbData.header.numberOfClasses, 1);
		gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);

		addLaneChannelsAndTallies(gcData, mbData);

		gcData.setStationStartStopFromTallies(true); // the above is all the info we have, so calculate the StationElement's date range directly from the tallies

		return super.writeGCData(gcData, mbData.header.getStationID(), dirToWriteData);
	}

	/**
	 * Adds a channel for each lane of every direction, and the tallies the report counted for
	 * them. The intersection report converter shares it, its report being laid out the same.
	 */
	static void addLaneChannelsAndTallies(final RawTrafficData gcData, final TMCExcelDeltaMidblockReportDecoder.DeltaSS_Data mbData) {
		for (final TMCExcelDeltaMidblockReportDecoder.DSS_DirTab dirtab : mbData.header.allDirs()) {
			for (int l = 0; l < dirtab.lanes; l++) {
				// Channel IDs follow on from those already present, so lanes are numbered in order
				// across all directions. If none existed before, two directions with two lanes
				// each give channels 1 to 4.
				final int ch = gcData.header.S.getNumberOfChannels() + 1;						
				final ChannelData channel = gcData.header.S.addChannel(ch);
				channel.to1.setDir(dirtab.dir);
				// Lane codes restart at 1 within each direction.
				channel.to1.lane = ChannelLaneData.fromCode(l + 1);
				// Records which channel this lane got on the direction table held by the loaded
				// data.
				dirtab.setChannel(l, ch);	
			}
		}

		// assumes all the time periods are the same across channels: 
		// need to wait until channels exist before we can add tallies
		for (final Long date: mbData.getTimes()) {

			// Each time is split into the start of its hour and the 15-minute sub-period holding
			// its minute. For example, 10:37 gives the 10:00 hour and the period for minute 37.
			final long hourTime = RawFmtUtils.trimHour(date).getTimeInMillis();
			final int minutes = RawFmtUtils.getMinute(date);
			final int periodID = gcData.header.T.TD.getHourlySubPeriod(minutes);

			for (final ChannelData channel: gcData.header.S.getAllChannels()) {
				final VehicleTallyRec tally = gcData.header.T.create(channel.getChannelID(), periodID, hourTime);
				// A tally is kept only when data was added for that channel and time.
				if (mbData.addDataToTally(date, tally))
					gcData.addTally(tally);
			}
		}
	}




}
