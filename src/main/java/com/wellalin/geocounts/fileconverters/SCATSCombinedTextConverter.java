/*
 * Converts a combined SCATS text file into one count file per intersection and bundles them in a
 * single zip. doConvert loads a map from intersection ID to that intersection's records and builds
 * a WellalinPRNData for each through createGeocountsFile. When the hourly option is on, sub-hour
 * tallies are rebuilt as hourly ones. Each file is written under its intersection ID and the
 * written files are zipped; the zip name is the return value. The usezeroch and hourly native
 * options, read through SCATSCombinedTextConverterOptions, steer channel selection and the hourly
 * rebuild.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.scats.SCATSCombinedTextFileReader;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFrom15m;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class SCATSCombinedTextConverter extends AbstractTrafficFileConverter {

	@Override public GenericCountFileFormat getGenericFormat(File f) {		return GenericCountFileFormat.delimited;	}
	
	@Override public boolean canConvert(String fileName, List<String> lines) {
		 // lines.get(0) needs at least one line; an empty list throws IndexOutOfBoundsException
		 // instead of returning false.
		 return fileName.toLowerCase().endsWith(".txt") && lines.get(0).startsWith("d,v,");
	}

	/**
	 * Non-static inner class, so each instance belongs to a converter; createOptions supplies it,
	 * and doConvert casts the options it receives back to this type.
	 */
	public class SCATSCombinedTextConverterOptions extends GeoCountsRawFileConverterOptions{
		/**
		 * Defaults to true, so channels without data are kept unless usezeroch is set to false.
		 */
		public boolean useChannelsWithZeroData(){return super.getNativeBoolean("usezeroch", true);	}
		public boolean convertToHourly(){return super.getNativeBoolean("hourly", false);	}
		public Map<String, String> getNativeOptions() {
			HashMap<String, String> result = new HashMap<>();
			result.put("usezeroch","Boolean field to indicate whether to use channels with no data");
			result.put("hourly","Boolean field to indicate whether to convert sub-hour to hourly records");
			return result;
		}
	}

	@Override public GeoCountsRawFileConverterOptions createOptions() {return new SCATSCombinedTextConverterOptions();	}

	@Override public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions opts, Predicate<Object> shouldContinue) throws Exception {
		SCATSCombinedTextConverterOptions options = (SCATSCombinedTextConverterOptions)opts;
		ArrayList<File> fileNames = new ArrayList<>();
		SCATSCombinedTextFileReader reader = new SCATSCombinedTextFileReader();
		Map<Integer, SCATSCombinedTextFileReader.CombinedRecs> data = reader.load(input);
		// Takes the day start of the first intersection visited and stays 0 if the map is empty;
		// it only feeds the zip name.
		long date = 0;

			for (int intID : data.keySet()) {
				SCATSCombinedTextFileReader.CombinedRecs dayFile = data.get(intID);
				if (date==0){date=dayFile.getDayStart();}
				WellalinPRNData gcData = this.createGeocountsFile(input.getName(),dayFile, options.useChannelsWithZeroData());
				// A null result means no channels were selected for the intersection, so it gets
				// no file and is left out of the zip.
				if (gcData!=null){
					if (options.convertToHourly()){
						// The rebuild runs only when both the hourly option is on and TD reports
						// sub-hour periods.
						if (gcData.header.T.TD.isSubHour()){
							new RebuildHourlyTalliesFrom15m().operate(gcData);
						}
					}
					String fileName = super.writeGCData(gcData, Integer.toString(intID), outputToDir); 
					fileNames.add(new File(outputToDir, fileName));
				}
			}

		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyyMMdd");
		// The zip is named scatstxt_ followed by the yyyyMMdd form of date.
		File outputZip = new File(outputToDir,"scatstxt_"+sdf.format(date)+".zip");
		zip(fileNames, outputZip,true);
		return outputZip.getName();

	}

	private WellalinPRNData createGeocountsFile(String sourceFilename, SCATSCombinedTextFileReader.CombinedRecs dayFile, boolean useChannelsWithZeroData) throws Exception{
		// The flag is passed on to decide whether channels with no values are included; an empty
		// result ends the method with null.
		Integer[] channels = dayFile.getChannelsForIntersection(useChannelsWithZeroData);
		if (channels.length == 0){return null;}
		WellalinPRNData data =
		super.createWellalinPRNData(sourceFilename, dayFile.getDayStart(), null, null);
		// TD is derived from the file's period length in minutes and is then used to turn each
		// record's minute start into a sub-period index within its hour.
		data.header.T.TD = TallyDurationEnum.fromMinutes(dayFile.getPeriodMins());
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		for(int channelID : channels){ data.header.S.addChannel(channelID);	}
		for (SCATSCombinedTextFileReader.Rec rec : dayFile.recs){
			GregorianCalendar timeHour = TimeUtils.newCalendar(rec.getHourStart());
			int periodID = data.header.T.TD.getHourlySubPeriod(rec.getMinuteStart());

			for(int channelID : channels){

					// A tally is created only where the record has a value for that channel, so a
					// missing value leaves no record rather than a zero.
					if (rec.hasChannelValue(channelID)){
						VehicleTallyRec vtr = data.header.T.create(channelID, periodID, timeHour.getTimeInMillis());
						TrafficMonitoringTallyFieldNamespace.motorized.set(rec.getChannelValue(channelID),data.header.F.FU, vtr);
						data.addTally(vtr);
					}
			}
		}
		return data;
	}

}
