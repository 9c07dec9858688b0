/*
 * Converts a Tetryon radar CSV file, plain or zipped, into per-vehicle generic count data.
 * doConvert unzips into the output directory when needed, decodes the CSV through
 * toRawTrafficDataPlusFilename, writes the text encoding and then deletes the unzipped files.
 * convertToGC builds one channel per lane-direction record and one vehicle record per CSV row.
 * TetryonCSVConverterOptions holds the two settings that shape those vehicles: an optional speed
 * jitter and the length that separates cars from trucks.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.houstonradar.TetryonCSVFile;
import com.wellalin.traffic.codecs.houstonradar.TetryonDecoder;
import com.vaultagemedia.io.UnzipperFactory;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleRecComputedValue;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/**
 * Converter from Tetryon CSV file (plain or zipped) to .gc
 */
public class TetryonCSVConverter extends AbstractTrafficFileConverter {
	public GeoCountsRawFileConverterOptions createOptions() {
		return new TetryonCSVConverterOptions();
	}
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		// Zipped input is read as binary, anything else as delimited text.
		if (f.getName().toLowerCase().endsWith(".zip"))
			return GenericCountFileFormat.binary;
		else
			return GenericCountFileFormat.delimited;
	}
	
	public boolean canConvert(String fileName, byte[] data) {
		fileName = fileName.toLowerCase();
		
		// Checks only the lower-cased name, never the bytes: 22 characters, starting with "data_"
		// and ending with ".zip".
		return fileName.startsWith("data_") && fileName.length() == 22 && fileName.endsWith(".zip");
	}
		
	public boolean canConvert(String fileName, List<String> lines) {
		// Reads the second line, so the list needs at least two lines; fields 0, 2 and 3 must be
		// "Date", "LocationNo" and "IntervalNo".
		String[] secondLineFields = RawFmtUtils.split(lines.get(1), ',');		
		if (secondLineFields[0].equals("Date") && secondLineFields[2].equals("LocationNo")) {//TODO do a better job finding file
		 	return secondLineFields[3].equals("IntervalNo");
		} else return false;
	}
	
	/**
	 * Adds uniform random noise of the given width around a measured speed, under the
	 * computed-value name "speedantialias".
	 */
	static class AntiAliasSpeed extends VehicleRecComputedValue {
		public final double width;
		
		private AntiAliasSpeed(double diam) {
			super("speedantialias",true,1);
			width = diam;
		}
		
		public double radiusKph() {return width / 2;}
		
		public Object apply(VehicleRec v) {
			return compute( v.speedKph );
		}
		
		public int compute(double kph) {
			// Adds a value in the range from minus the radius up to just under plus the radius,
			// then truncates toward zero, e.g. width 5 at 60 kph gives 57.5 up to 62.5, stored as
			// 57 to 62.
			return (int) (kph - radiusKph() + width*Math.random());
		}		
	}
	
		
	@Override
	public String doConvert(File rawFile, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object>shouldContinue) throws Exception {
		List<File> unzippedFiles = null;
		File rawCSVFile = null;
		if (rawFile.getName().toLowerCase().endsWith(".zip") ) {
			// Only the first unzipped file is decoded; every unzipped file is deleted in the
			// finally block, even if decoding or writing fails.
			unzippedFiles = UnzipperFactory.zip.unzipTo(rawFile, dirToWriteData);
			rawCSVFile = unzippedFiles.get(0);
		} else {
			rawCSVFile = rawFile;
		}
		
		// The options must be TetryonCSVConverterOptions, as createOptions supplies; any other
		// options type makes this cast throw.
		TetryonCSVConverterOptions opts = (TetryonCSVConverterOptions ) options;
				
		try {
			RawTrafficDataPlusFilename rawdata = toRawTrafficDataPlusFilename(rawCSVFile, opts.useSpeedAntiAliasing, opts.maxCarLengthMeters);
			
			RawTrafficDataFileTXTEncoder.writeData(
					new File(dirToWriteData, rawdata.fileName.toString()),
					rawdata.data);
			
			return rawdata.fileName.toString();
		} finally {
			if (unzippedFiles != null) {
				for(File f:unzippedFiles) {
					f.delete();
				}
			}
		}
	}
	
	static public class TetryonCSVConverterOptions extends GeoCountsRawFileConverterOptions {
		/**
		 * Null means no jitter; true selects a 5 kph width, and false or any width at or below
		 * zero clears it.
		 */
		private AntiAliasSpeed useSpeedAntiAliasing = null;
		public void setUseSpeedAntiAliasing(boolean value) {
			setUseSpeedAntiAliasing( value ? 5d: 0d );
		}
		public void setUseSpeedAntiAliasing(double diamKph) {
			useSpeedAntiAliasing = diamKph > 0d ? new AntiAliasSpeed(diamKph) : null;
		}
		//TODO right now this is a poor surrogate for some kind of computer vision algorithm
		public double maxCarLengthMeters = 6;
	}

	public RawTrafficDataPlusFilename toRawTrafficDataPlusFilename(File rawCSVFile, AntiAliasSpeed useSpeedAntiAliasing, double maxCarLengthMeters) throws Exception {
		TetryonDecoder decoder = new TetryonDecoder();
		TetryonCSVFile file = null;
		try {
			file = decoder.load(rawCSVFile);
		} finally {
			// The decoder is closed even when load throws.
			decoder.close();
		}
		
		RawTrafficData rawdata = convertToGC(file, useSpeedAntiAliasing, maxCarLengthMeters);
		
		RawTrafficDataFilename fn = new RawTrafficDataFilename();
		// The output file name is formed from the header's station ID and start date.
		fn.setStationID(file.header.getStationID() );
		fn.setStartDate( file.header.getStartDate() );
		
		
		return new RawTrafficDataPlusFilename(rawdata, fn);
		
	}
	
	
	
	private RawTrafficData convertToGC(TetryonCSVFile file, AntiAliasSpeed useSpeedAntiAliasing, double maxCarLengthMeters) throws Exception {

		RawTrafficData result = super.createWellalinPRNData(file.source.getName(), file.header.getStartDate().getTimeInMillis(), null, null);

		// The end time comes from the decoded file's end hour, while the start time passed above
		// is the header start date.
		result.header.S.SR.setEndTime(file.getEndHour());
		
		
		
		// Tallies are off, so the output holds individual vehicles only.
		result.header.T.TD = TallyDurationEnum.off; //no tallies
		WKClassificationSystemName._cartruck.set(result.header.T);
		
		
		
		result.header.VV.addField(VehicleFieldsEnum.vehicleid);
		
		result.header.VV.addField(VehicleFieldsEnum.length);
		
		result.header.VV.addField(VehicleFieldsEnum.vclass);
		
		
		result.header.VV.addField(VehicleFieldsEnum.speed);
		
		ChannelData cd;
		for(TetryonCSVFile.LaneDirectionRecord laneDir:file.laneIDs()) {
			cd = result.header.S.addChannel(laneDir.getChannelID() );
			cd.to1.lane = ChannelLaneData.fromCode(laneDir.Lane);
			result.header.S.SL.addChannelLabel(cd.getChannelID(), StationLabelElementField.description, laneDir.toString());
		}
		
		VehicleRec obs;
		// Each row becomes one vehicle on the channel of its lane direction, timed by the row's
		// time.
		for(TetryonCSVFile.TetryonCSVRecord rec: file.body) {
			obs = result.header.VV.create(rec.LaneDirection.getChannelID(), rec.getTime().getTimeInMillis());
			
			obs.id = rec.ID;
			// Length is converted from centimetres, e.g. 450 cm gives 4.5 m, below the default 6 m
			// and so class 1; exactly 6 m or longer is class 2.
			obs.lengthMeters = rec.LengthCm / 100d;
		
			//class by length: 1 is car, 2 is heavy truck
			if (obs.lengthMeters < maxCarLengthMeters) 
					obs.otherClassifications.vclassType[0] = 1;
			else
				obs.otherClassifications.vclassType[0] = 2;
			
			if (useSpeedAntiAliasing != null) {
				obs.speedKph = useSpeedAntiAliasing.compute( rec.SpeedKph );
			} else {
				obs.speedKph = rec.SpeedKph;
			}
			
			result.addObservation(obs);
		}
		
		// When jitter is used, a change entry records its radius, so the altered speeds can be
		// told apart in the output.
		if (useSpeedAntiAliasing != null) {
			result.header.F.FX.addChange(System.currentTimeMillis(), "speedantialiasing", null, "radius "+useSpeedAntiAliasing.radiusKph());
		}
	
		return result;
	}
	
	
}
