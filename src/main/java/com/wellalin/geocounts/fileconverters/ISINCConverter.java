/*
 * Converts binary files with 12-character names that either of two reader variants recognises.
 * doConvert applies the options (time offset, class removals and classifier) and loads vehicles
 * with the 501 reader variant. It then gathers the distinct channels and builds PRN data with
 * vehicle fields for two detectors. Any recovery or vehicle-creation errors are recorded in a
 * summary before the data is written under the station ID taken from the filename.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.ird.IRD501FileReader;
import com.deus.wim.ird.IRD502FileReader;
import com.deus.wim.ird.IRD50XFileReader;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

public class ISINCConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.binary;
	}
	
	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		return new ISincDecoderOptions();
	}
	
	static class ISincDecoderOptions extends GeoCountsRawFileConverterOptions {
		private ISincDecoderOptions() {
			super.setNative("B", 13);
		}
		
		public final int[] removeClassIDs = new int[0];
		/**
		 * Reads native option "B" and falls back to 0. doConvert multiplies it by MSEC_IN_HOUR, so
		 * a value of 2 shifts times by 2 × MSEC_IN_HOUR.
		 */
		public int getTimeOffsetHours() {
			return getNativeInt("B",0);
		}
		public WKClassificationSystemName classifier = WKClassificationSystemName._austroads94;
	}

	@Override
	public boolean canConvert(String fileName, byte[] data) {
		// Only a 12-character name is checked further; the station ID is later cut from a fixed
		// position in that name.
		if (fileName.length() != 12) return false;
				
		// The 501 reader is tried first and the 502 reader second; either one recognising the
		// bytes is enough.
		IRD50XFileReader decoder = new IRD501FileReader();
		if (decoder.canRead(data)) return true;
		
		decoder = new IRD502FileReader();
		if (decoder.canRead(data)) return true;
		
		return false;
	}
	
	class ISINCFileName {
		public final String stationID;
		ISINCFileName(String fileName) {
			// The station ID is the text from index 9 onward. For a 12-character name such as
			// "abcdefgh.123" that gives "123".
			stationID = fileName.substring(9);
		}
	}
	
	@Override
	public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options,
			Predicate<Object> shouldContinue) throws Exception {		
		int[] removeClassIDs = null;
		long timeOffsetMSec = 0;
		WKClassificationSystemName classifier = null;
		// With any other options type, the class list and classifier stay null and the offset
		// stays 0. createGeocountsFile then skips classifying and class removal.
		if (options instanceof ISincDecoderOptions) {
			ISincDecoderOptions opts = (ISincDecoderOptions) options; 
			removeClassIDs = opts.removeClassIDs;
			timeOffsetMSec = opts.getTimeOffsetHours() * RawFmtUtils.MSEC_IN_HOUR;
			classifier = opts.classifier;
		}
		ISINCFileName fn = new ISINCFileName(input.getName());
		
		IRD50XFileReader decoder = new IRD501FileReader();
		// The unit switch is made before load, so it is in effect while the file is read.
		if (options.metricOrUSCustomary)
			decoder.switchToMetric();
		
		IRD50XFileReader.VehicleEventCounter fileData = decoder.load(input, timeOffsetMSec);
		
		// Distinct channels are kept in first-seen order; vehicles on channels 2, 1, 2 give [2,
		// 1].
		ArrayList<Integer> channels = new ArrayList<Integer>();
		for (Vehicle v : fileData.vehicles) {
			if (!channels.contains(v.getChannel()))
				channels.add(v.getChannel());
		}
		
		WellalinPRNData gcData = createGeocountsFile(input.getName(), fileData, channels, removeClassIDs,classifier);
		
		StringBuilder result = new StringBuilder();
		if (fileData.numberOfRecoveries > 0) {
			result.append(fileData.numberOfRecoveries + " recoverable errors. Bytes skipped: " + fileData.bytesSkipped);
		}
		if (fileData.errorsInCreatingVehicle > 0) {
			// The two error summaries are joined with one space, and header.F.FE is set only if at
			// least one of them exists.
			if (result.length()>0) result.append(' ');
			result.append(fileData.errorsInCreatingVehicle + " logic errors converting to vehicle. First at " + 
				RawFmtUtils.ISO8601_MSECS_format(fileData.timeOfFirstErrorInCreatingVehicle));
		}
		if (result.length()>0)
			gcData.header.F.FE = result.toString();
		
		return writeGCData(gcData, fn.stationID, outputToDir);
	}
	
	private WellalinPRNData createGeocountsFile(String fileName, IRD50XFileReader.VehicleEventCounter fileData, List<Integer> channels
			, int[] removeClassIDs, WKClassificationSystemName classifier) throws Exception {
		// The start time comes from the reader's date-time elements. Tallies are switched off and
		// only vehicle records are stored.
		WellalinPRNData data = super.createWellalinPRNData(
				fileName,
				fileData.createDateTimeElements().getTimeInMillis(), 
				null, null);
		data.header.T.TD = TallyDurationEnum.off;
		data.header.VV.addField(VehicleFieldsEnum.vehicleid);
		// tempair is added only when the first vehicle has a temperature, so that vehicle decides
		// the field set for all vehicles.
		if (fileData.vehicles.size()>0 && 
			WellalinPRNData.hasTemperature(fileData.vehicles.getVehicle(0))) {
			data.header.VV.addField(VehicleFieldsEnum.tempair);
		}
		SetVehicleFieldsForTwoDetectors operation = new SetVehicleFieldsForTwoDetectors();
		operation.hasTallies = false;
		operation.hasWeight = true;
		operation.hasLength = true;
		operation.hasAxleSpacings = true;
		if (classifier!=null)
			operation.addClassifier(classifier);
		operation.operate(data);
		
		for (Integer channel : channels) {
			data.header.S.addChannel(channel);
		}
		
		for (Vehicle veh : fileData.vehicles) {
			data.addVehicle(veh);
			// Each vehicle's time is passed to S.SR.update as the vehicle is added.
			data.header.S.SR.update(veh.getTime());
		}
		
		// The end time is pushed up to a whole hour. If trimHour turns an end of 10:20 into 10:00,
		// an hour is added to give 11:00, while an end equal to its trimmed value is kept.
		if (data.header.S.SR.hasEndTime()) {
			GregorianCalendar gc = RawFmtUtils.trimHour(data.header.S.SR.getEndTime());
			if (gc.getTimeInMillis()<data.header.S.SR.getEndTime()) {
				gc.add(Calendar.HOUR_OF_DAY, 1);
				data.header.S.SR.setEndTime(gc.getTimeInMillis());
			}
		}
		
		// Classes are removed last, after every vehicle has been added.
		if (removeClassIDs!=null)
			removeClasses(data,removeClassIDs);
		
		return data;
	}
}
