/*
 * Converts TIRTL vehicle record files into PRN count data, either one input at a time through
 * doConvert or a whole station directory, one day per output, through convertAllInDir. Filenaming
 * decides from the filename whether it is realtime or not, parses it, and loads records into a
 * caller-supplied list while passing a 100-slot lane count array to the reader. toLanes turns that
 * array into the indices that have a positive count. createGeocountsFile then builds the header
 * from the first record, adds every record as a vehicle, and writeGCData writes the result under
 * the station ID parsed from the filename.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.tirtl.TirtlFileSchema;
import com.wellalin.traffic.codecs.tirtl.TirtlFilename;
import com.wellalin.traffic.codecs.tirtl.TirtlFilenameInfoData;
import com.wellalin.traffic.codecs.tirtl.TirtlReader2;
import com.wellalin.traffic.codecs.tirtl.TirtlRealtimeFilename;
import com.wellalin.traffic.codecs.tirtl.TirtlRecord;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TimeZoneMeaning;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class TirtlConverter extends AbstractTrafficFileConverter {
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.delimited; 
	}

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// Only the first line is checked, as a comma-separated header; an empty lines list makes
		// get(0) throw.
		String header = lines.get(0);
	
		TirtlFileSchema schema = TirtlFileSchema.createFromFieldNames(header, ',');
		int countUnknown = schema.numberOfUnknownVehFields();
		int countTotalVeh = schema.numberOfVehicleInfoFields();
		// Rejects headers where more than half the vehicle fields are unknown, e.g. 3 unknown of 5
		// gives 0.6. With 0 vehicle fields and 0 unknown, 0.0/0.0 is NaN and the comparison is
		// false, so the time check below decides.
		if (((double)countUnknown / (double)countTotalVeh) > 0.5d) {
			return false;
		}
		// Requires a time column plus at least one other recognised column.
		return (schema.hasTime() && schema.hasSomethingOtherThanTime());
	}

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		return new TirtlConverterOptions();
	}

	public static class TirtlConverterOptions extends GeoCountsRawFileConverterOptions {

		public Map<String,String> getNativeOptions() {
			TirtlReader2 decoder = new TirtlReader2();
			return decoder.options.getAsConverterNativeOptions();
		}
		
		/**
		 * Each call builds a new reader with the timezone flag and the decoder config taken from
		 * these options.
		 */
		public TirtlReader2 createTirtlReader2WithOptions(boolean addTimezoneToTime) throws Exception {
			TirtlReader2 decoder = new TirtlReader2();
			decoder.options.ADD_TIMEZONE_TO_TIME = addTimezoneToTime;
			decoder.setConfig(super.getDecoderConfig());
			return decoder;
		}
	}

	/**
	 * Two filename conventions, each knowing how to parse the name and how to find and load the
	 * data it refers to.
	 */
	static enum Filenaming {
		rt {
			@Override
			public TirtlFilenameInfoData convertInfoData(String fileName) throws Exception {
				return new TirtlRealtimeFilename(fileName);
			}

			@Override
			public String load(TirtlReader2 decoder, TirtlFilenameInfoData fn, File stationIDDir, File originalFile, int[] out_countInlanes100, List<TirtlRecord> result) throws Exception {
				TirtlRealtimeFilename rtfn = (TirtlRealtimeFilename) fn;
				// Realtime data is read from every period file of that day in the directory;
				// originalFile is not used, and the returned name is rebuilt from the parsed
				// filename.
				List<TirtlRecord> recs = decoder.loadFromDir(stationIDDir, rtfn.getAllPeriodsForDay(), out_countInlanes100);
				result.addAll(recs);
				return rtfn.toFileName();
			} 
		},
		nonrt {
			@Override
			public TirtlFilenameInfoData convertInfoData(String fileName) throws Exception{
				return TirtlFilename.newInfo(fileName);
			}
			
			@Override
			public String load(TirtlReader2 decoder, TirtlFilenameInfoData fn, File stationIDDir, File originalFile, int[] out_countInlanes100, List<TirtlRecord> result) throws Exception {
				TirtlFilename.TirtlFilenameInfo tfn = (TirtlFilename.TirtlFilenameInfo) fn;
				String theFilename = tfn.toString();
				boolean deleteCompressed = true;
				File candidateFile = new File(stationIDDir, theFilename);
				// The file named by the parsed info wins whenever it exists in stationIDDir; the
				// caller's file is used only if that one is absent and originalFile is not null.
				if (originalFile == null || candidateFile.exists()) {
					originalFile = candidateFile;
				} 
				decoder.load(originalFile, result, out_countInlanes100, deleteCompressed);
				return originalFile.getName();	
			}
		};
		
		public abstract TirtlFilenameInfoData convertInfoData(String fileName) throws Exception;

		/**
		 * @param fn Filename
		 * @param stationIDDir directory searched for the file named by fn; that file is used if it exists or if originalFile is null
		 * @return filename of original file (used to name result).
		 */
		public abstract String load(TirtlReader2 decoder, TirtlFilenameInfoData fn, File stationIDDir, File originalFile, int[] out_countInlanes100, List<TirtlRecord> result) throws Exception;

		/**
		 * Any name not recognised as non-realtime is treated as realtime.
		 */
		public static Filenaming get(String fileName) {
			if (TirtlFilename.isNonRealtime(fileName)) { 
				return Filenaming.nonrt;
			} else {
				return Filenaming.rt;
			}
		} 
	}

	/**
	 * Converts one day at a time, using the first file found for each day.
	 */
	public DirectoryProcessResult convertAllInDir(File stationIDDir, File outputToDir, boolean metricOrUSCustomary) throws Exception {
		HashMap<Long, TirtlFilenameInfoData> days = new HashMap<Long, TirtlFilenameInfoData>();
		for (File f: stationIDDir.listFiles()) { 
			if (f.isFile()) { 
				Filenaming fn = Filenaming.get(f.getName());
				TirtlFilenameInfoData tfn = fn.convertInfoData(f.getName()); 
				// year*10000 + month*100 + day gives each calendar day its own key.
				long dayIndex = tfn.dateTime.year*10000 + tfn.dateTime.month*100 + tfn.dateTime.day;
				// Only the first file seen for a day is kept; listFiles gives no defined order, so
				// which file that is can vary.
				if (!days.containsKey(dayIndex)) {
					days.put(dayIndex, tfn);
				}
			}
		}
		DirectoryProcessResult result = new DirectoryProcessResult();
		result.stationID = stationIDDir.getName();
		
		TirtlReader2 decoder = new TirtlReader2();
		// This reader is built without converter options or decoder config, unlike the one in
		// doConvert.
		decoder.options.CONVERT_NEGSPEED_TO_CHANNEL = true;
		// HashMap iteration means days are processed in no particular order.
		for (TirtlFilenameInfoData fn: days.values()) {
			// Counts and records are fresh for each day, so per-day totals do not mix.
			int[] out_countInlanes100 = new int[100];
			List<TirtlRecord> recs = new ArrayList<TirtlRecord>();
		
			String theFilename = null;	
			if (fn instanceof TirtlRealtimeFilename) { 
				// Passing null as originalFile makes the non-realtime path always use the file
				// named in stationIDDir.
				theFilename = Filenaming.rt.load(decoder, fn, stationIDDir, null, out_countInlanes100, recs);
			} else { 
				theFilename = Filenaming.nonrt.load(decoder, fn, stationIDDir, null, out_countInlanes100, recs);
			}
			List<Integer> lanes = toLanes(out_countInlanes100); 
			// A day with no records writes nothing and adds nothing to the totals.
			if (recs.size() > 0) { 
				WellalinPRNData gcData = createGeocountsFile(theFilename, recs, lanes, decoder.options);
				String fileName = writeGCData(gcData, fn.stationID, outputToDir);
				result.addDay(out_countInlanes100, fileName);
			}
		}
		return result;
	}
	
	/**
	 * Collects the output file names and sums lane counts over all days written.
	 */
	public class DirectoryProcessResult {
		public String stationID;
		public final ArrayList<String> outputsPRN = new ArrayList<String>();
		public final int[] totalsInLane = new int[100];
		
		/**
		 * Assumes the day array is no longer than totalsInLane (100), or the index would go out of
		 * bounds.
		 */
		private void addDay(int[] out_countInlanes100, String fileName) {
			outputsPRN.add(fileName);
			for (int i=0; i<out_countInlanes100.length; i++) { 
				totalsInLane[i] += out_countInlanes100[i];
			}
		}
		
		@Override
		public String toString() {
			// Gives the station ID followed by lane=count pairs for lanes with data, e.g. "S1 2=40
			// 3=12".
			List<Integer> lanesWithData = toLanes(totalsInLane);
			StringBuilder result = new StringBuilder(stationID);
			for (int lane: lanesWithData) {
				result.append(' ').append(lane).append('=').append(totalsInLane[lane]); 
			}
			return result.toString();
		}
		
	}
	
	/**
	 * Returns indices with a positive count in order, e.g. {0,5,0,2} gives [1,3].
	 */
	public static List<Integer> toLanes(int[] out_countInlanes100) {
		ArrayList<Integer> lanes = new ArrayList<Integer>();
		for (int i=0; i<out_countInlanes100.length; i++) {
			if (out_countInlanes100[i] > 0) { 
				lanes.add(i);
			}
		}
		return lanes;
	}

	@Override
	public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions opts, Predicate<Object> shouldContinue) throws Exception {
		Filenaming fn = Filenaming.get(input.getName());
		TirtlFilenameInfoData fnid = fn.convertInfoData(input.getName());

		TirtlConverterOptions options = (TirtlConverterOptions) opts;
		int[] out_countInlanes100 = new int[100];
		List<TirtlRecord> recs = new ArrayList<TirtlRecord>();
		
		// With times left unshifted, createGeocountsFile records the first record's offset as the
		// station's local timezone instead.
		boolean addTimezoneToTime = false;
		TirtlReader2 decoder = options.createTirtlReader2WithOptions(addTimezoneToTime);
		
		// Load File
		fn.load(decoder, fnid, input.getParentFile(), input, out_countInlanes100, recs);
		
		// Extract Info Needed to Create Geocounts Object
		List<Integer> lanes = toLanes(out_countInlanes100); 
		
		// Create Geocounts Object
		WellalinPRNData gcData = null;
		// An input with no records still produces an output holding only the header.
		if (recs.size() == 0) { 
			gcData = super.createWellalinPRNData(input.getName(), 0L, null, null);
		} else {
			gcData = createGeocountsFile(input.getName(), recs, lanes, decoder.options);
		}
		// The station ID parsed from the filename is set last, over whatever the header already
		// holds.
		gcData.header.S.SI.set(fnid.stationID);
		
		// Write Geocounts Object
		return writeGCData(gcData, fnid.stationID, outputToDir);
	}
		

	
	private WellalinPRNData createGeocountsFile(String fileName, final List<TirtlRecord> tirtlVehs, final List<Integer> lanes, final TirtlReader2.TirtlReader2Options opts) throws Exception {
		// Requires a non-empty list; the field and timezone choices below depend on the first
		// record only.
		TirtlRecord firstRec = tirtlVehs.get(0);
		WellalinPRNData data = super.createWellalinPRNData(fileName, 0L, null, null); 

		SetVehicleFieldsForTwoDetectors setVehicleFieldsFor2Detectors = new SetVehicleFieldsForTwoDetectors();
		setVehicleFieldsFor2Detectors.hasAxleSpacings = firstRec.hasAxleInfo();
		setVehicleFieldsFor2Detectors.hasWeight = false;
		setVehicleFieldsFor2Detectors.hasLength = true;
		setVehicleFieldsFor2Detectors.addClassifier(WKClassificationSystemName._austroads94x);
		setVehicleFieldsFor2Detectors.addClassifier(WKClassificationSystemName._10kph);
		setVehicleFieldsFor2Detectors.operate(data);
		
		// A zero length or wheelbase on the first record removes that field for all vehicles.
		if (firstRec.LengthM == 0) { 
			data.header.VV.removeField(VehicleFieldsEnum.length);
		}
		if (firstRec.WheelBaseM == 0) { 
			data.header.VV.removeField(VehicleFieldsEnum.wbase);
		}
		
		for (int lane: lanes) {
			data.header.S.addChannel(lane);
		}

		if (!opts.ADD_TIMEZONE_TO_TIME) {
			// A zero offset leaves the station timezone unset.
			if (firstRec.TimeZone_AddMinutes != 0) { 
				// Set station timezone from the first record
				data.header.S.SZ.setFromMinutes(firstRec.TimeZone_AddMinutes); 
				data.header.S.SZ.meaning = TimeZoneMeaning.local;
			} 
		}
		// Each flag makes its header entry be added once, from the first record carrying a number
		// plate or station description.
		boolean licensePlateAdded = false;
		boolean stationInfoAdded = false;
		for (TirtlRecord rec: tirtlVehs) {
			if (!licensePlateAdded && (rec.getNumberPlate() != null)) { 
				data.header.VV.addField(VehicleFieldsEnum.idtag);
				licensePlateAdded = true;
			}
			if (!stationInfoAdded && (rec.stationDescription != null)) { 
				data.header.S.SL.addStationLabel(StationLabelElementField.description, rec.stationDescription);
				stationInfoAdded = true;
			}
			data.addVehicle(rec.toVehicle(opts.CONVERT_NEGSPEED_TO_CHANNEL, opts.ADD_TIMEZONE_TO_TIME));
		}
		// Start time is the first record's time floored to the hour.
		data.header.S.SR.setStartTime(RawFmtUtils.trimHour(firstRec.getTime(opts.ADD_TIMEZONE_TO_TIME)).getTimeInMillis());

		if (opts.rebuildGCHourlyTallies) {
			RebuildHourlyTalliesFromVehicles rebuildTallies = new RebuildHourlyTalliesFromVehicles();
			rebuildTallies.operate(data);
			// When tallies are rebuilt, the range comes from the first and last tally; if that
			// throws, the hour-floored start time above stays.
			try {
				data.header.S.SR.setStartTime(data.getFirstTally().getTime());
				data.header.S.SR.setEndTime(data.getLastTally().getTimeActualEnd());
			} catch (Exception exc) {
				// Ignore
			}
		}
		
		// Class IDs listed in the options are removed from the data.
		if (opts.removeClassIDs != null) {
			AbstractTrafficFileConverter.removeClasses(data, opts.removeClassIDs);
		}
		return data;
	}
}
