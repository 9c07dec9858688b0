/*
 * Converts SCATS binary files, either .vs files or event log files recognised by their name
 * pattern, into count files and zips them under the input name plus .zip. canConvert and doConvert
 * both choose the format by passing the lower-cased file name to SCATSDecodableFormatEnum.get, so
 * the data bytes are never inspected. The chosen constant decodes the input, writes output files
 * into the target directory and appends their paths to a list that doConvert then zips. For .vs
 * files, createGeocountsFile builds one set of 15-minute tallies per intersection.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.scats.EVLToMonitoringRecordReceiverImpl;
import com.deus.wim.scats.EventLogFileDecoder;
import com.deus.wim.scats.SCATSBinFileReader;
import com.deus.wim.scats.SCATS_Filename;
import com.deus.wim.scats.ScatsVSFile;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

public class SCATSConverter extends AbstractTrafficFileConverter {

	@Override public GenericCountFileFormat getGenericFormat(File f) {		return GenericCountFileFormat.binary;	}
	
	@Override public boolean canConvert(String fileName, byte[] data) {
		SCATSDecodableFormatEnum e = SCATSDecodableFormatEnum.get(fileName.toLowerCase());
		return e != null;
	}

	/**
	 * Each constant pairs a file-name test with a decoder; get returns the first match in
	 * declaration order, so vs is tried before evl, and null if neither matches.
	 */
	enum SCATSDecodableFormatEnum{
		vs{
			public boolean canConvert(String fileNameLwrCase){return fileNameLwrCase.endsWith(".vs");}
			public Date decode(File input, File outputToDir, List<File> outputFileNames, SCATSConverter parent) throws Exception{
				SCATSBinFileReader reader = new SCATSBinFileReader();
				ScatsVSFile data = reader.doProduce(input.getAbsolutePath());
				Date date = data.getHeader().date;
				for (int intID: data.getIntersectionIds(0)){
					WellalinPRNData gcData = parent.createGeocountsFile(input.getName(), data, intID);
					String fileName = parent.writeGCData(gcData, Integer.toString(intID), outputToDir);
					outputFileNames.add(new File(outputToDir, fileName));
				}
				return date;
			}
		},
		evl{
			public boolean canConvert(String fileNameLwrCase){return SCATS_Filename.EVLFilename.matchLwr(fileNameLwrCase);}
			// The decoder feeds the receiver, which writes its own files; the returned date comes
			// from the time encoded in the file name, not from the decoded contents.
			public Date decode(File input, File outputToDir, List<File> outputFileNames, SCATSConverter parent) throws Exception{
				EventLogFileDecoder d = new EventLogFileDecoder();
				EVLToMonitoringRecordReceiverImpl receiver = new EVLToMonitoringRecordReceiverImpl();
				d.decode(input, receiver);
				SCATS_Filename.EVLFilename fn =  new SCATS_Filename.EVLFilename(input.getName());
				outputFileNames.addAll(receiver.writeAll(outputToDir, input.getName()));
				return new Date(fn.getTime());
			}
		};
		
		public abstract boolean canConvert(String fileNameLwrCase);
		public abstract Date decode(File input, File outputToDir, List<File> outputFileNames, SCATSConverter parent) throws Exception;
		public static SCATSDecodableFormatEnum get(String fileNameLwrCase){
			for(SCATSDecodableFormatEnum e : SCATSDecodableFormatEnum.values()){
				if (e.canConvert(fileNameLwrCase)){
					return e;
				}
			}
			return null;
		}
	}
	
	@Override
	public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception{
		SCATSDecodableFormatEnum e = SCATSDecodableFormatEnum.get(input.getName().toLowerCase());
		// A name that no constant accepts returns null instead of an output name.
		if (e==null){return null;}
		List<File> fileNames = new ArrayList<>();
		e.decode(input, outputToDir, fileNames, this);
		// The zip keeps the full input name, so input x.vs gives x.vs.zip.
		File outputZip = new File(outputToDir, input.getName() + ".zip" );
		zip(fileNames, outputZip,true);
		return outputZip.getName();
		
	}
		

	private WellalinPRNData createGeocountsFile(String sourceFilename, ScatsVSFile vsFile, int intID) throws Exception{
		WellalinPRNData data = super.createWellalinPRNData(sourceFilename, vsFile.getHeader().date.getTime(), null, null);
		// The duration is fixed at 15 minutes, matching the four-per-hour stepping of qh below.
		data.header.T.TD = TallyDurationEnum.m15;
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		// Header channels come from period 0, while each period's tallies use that period's own
		// channel list.
		for(int channelID : vsFile.getChannelsForIntersection(intID, 0)){ data.header.S.addChannel(channelID);	}
		GregorianCalendar timeHour = TimeUtils.newCalendar(vsFile.getHeader().date.getTime());

		
		// counts is indexed as [period][channelID], so each channel ID is used directly as an
		// array index within the period's row.
		int counts[][] = vsFile.getCounts(intID);
		int periods = counts.length;
		// qh is the quarter-hour number within the current hour, running from 1 to 4, and starts
		// at 1 with timeHour at the file's start time.
		int qh = 1;
		for(int period=0;period<periods;period++){
			int[] channels = vsFile.getChannelsForIntersection(intID,period);
			
			for(int channelID : channels){
					VehicleTallyRec vtr = data.header.T.create(channelID, qh, timeHour.getTimeInMillis());
					TrafficMonitoringTallyFieldNamespace.motorized.set(counts[period][channelID],data.header.F.FU, vtr);
					data.addTally(vtr);
			}

			// four quarter-hour periods per hour
			qh ++;
			// After the fourth quarter qh wraps to 1 and the hour advances: periods 0 to 3 fall in
			// the first hour with qh 1 to 4, and period 4 opens the next hour with qh 1.
			if(qh>4){ qh = 1; timeHour.add(Calendar.HOUR_OF_DAY, 1); }
		}
		return data;
	}

}
