/*
 * Converts spreadsheet midblock reports that the decoder recognises into 15-minute tallies. Each
 * lane present in the report becomes a channel. For every hour the report lists, every period is
 * looked up in the report and one tally per present lane is added, holding that lane's class
 * counts. The data is written under the report's station ID.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.innovarytech.TMCExcelInnovaryMidblockReportDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class InnovaryTechExcelMidblockReportConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.excel;
	}
	
	@Override
	public boolean canConvert(String fileName, byte[] data) {
		TMCExcelInnovaryMidblockReportDecoder decoder = new TMCExcelInnovaryMidblockReportDecoder();
		return decoder.canInterpret(data);
	}

	@Override
	protected String doConvert(File input, File dirToWriteData,
			GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		TMCExcelInnovaryMidblockReportDecoder decoder = new TMCExcelInnovaryMidblockReportDecoder();
		TMCExcelInnovaryMidblockReportDecoder.InnoTechMBF mbData = decoder.load(input);
		
		RawTrafficData gcData = super.createWellalinPRNData(
				input.getName(),
				mbData.header.getDate(), null, null);
		mbData.getClassSystem().set(gcData.header.T);
		// TD is set after the class system is applied. The tally loop takes its period count and
		// period length from this value.
		gcData.header.T.TD = TallyDurationEnum.m15;
	
		for (int c=0;c<mbData.header.numberOfPossibleLanes();c++) {
			if (!mbData.header.hasLane(c)) continue;
			// Lane indexes are zero-based and channels one-based, so lane 0 becomes channel 1;
			// lanes not present are skipped.
			ChannelData ch = gcData.header.S.addChannel(c+1);
			mbData.header.setChannelDef(c, ch);
		}
		List<Long> hours = mbData.getHourTimes();
		for (Long hour : hours) {
			for (int period=0;period<gcData.header.T.TD.periodsPerHour();period++) {
				// Period p starts p period-lengths after the hour, so period 2 starts at hour + 2
				// × getMSecs().
				long time = hour + (period * gcData.header.T.TD.getMSecs());
				int[][] classByLane = mbData.getTallies(time);
				if (classByLane!=null) {
					// The class count is taken from lane row 0, and each lane's counts are copied
					// up to that many classes.
					int max_classes = classByLane[0].length;
					for (int c=0;c<mbData.header.numberOfPossibleLanes();c++) {
						if (!mbData.header.hasLane(c)) continue;
						VehicleTallyRec tally = gcData.header.T.create(c+1, period+1, hour);
						if (classByLane!=null) {
							for (int vc=0;vc < max_classes;vc++) {
								tally.countsVehType.set(vc, classByLane[c][vc]);
							}
						}
						gcData.addTally(tally);
					}
				} else {
					// When a period has no tallies, a message with the hour's milliseconds and the
					// zero-based period goes to shouldContinue, and that period adds nothing.
					shouldContinue.test("Error " + hour + ":" + period);
				}
			}
		}
		
		return super.writeGCData(gcData, mbData.header.getStationID(), dirToWriteData);
	}
	
}
