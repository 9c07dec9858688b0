/*
 * Picks one of three TimeMark decoders from the input file's name suffix, decodes the file into a
 * TimeMarkFile, and maps its headers, channels, tallies and vehicles onto a WellalinPRNData that
 * is then written out. canConvert accepts a file only when its name matches a DataType and its
 * first two lines begin with "Data File:" and "Site Code:". doConvert resolves the type, then
 * calls the type's decodeFile and toGCFile in that order. It then adds the source, station
 * location, sensor layout and sensor spacing in the same way for every type. The per-vehicle
 * decoder takes its date order from the native option "F", which createOptions sets to DDMM.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.timemark.TimeMarkDecoder;
import com.wellalin.traffic.codecs.timemark.TimeMarkFile;
import com.wellalin.traffic.codecs.timemark.TimeMarkVehicleRecord;
import com.wellalin.traffic.codecs.timemark.TimeMarkVolClsSpdDecoder;
import com.wellalin.traffic.codecs.timemark.TimeMarkVolDecoder;
import com.wellalin.traffic.common.Compass;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.EquipmentChannelElementField;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Converts TimeMark text exports (classification, volume and per-vehicle files)
 * to wellalin.org format. The kind of file is chosen by its file name.
 */
public class TimeMarkConverter extends AbstractTrafficFileConverter {
	/**
	 * Constants are tried in declaration order by getFromFilename, so cls must stay ahead of axl,
	 * which accepts any name ending in ".csv" but the "PV.csv" names that pvr takes.
	 */
	public static enum DataType {
		cls {
			@Override
			public boolean matchFilename(String fileName) {
				return fileName.endsWith(" Cls.csv");
			}

			@Override
			public TimeMarkFile decodeFile(File input, GeoCountsRawFileConverterOptions options) throws Exception {
				TimeMarkVolClsSpdDecoder decoder = new TimeMarkVolClsSpdDecoder();
				return decoder.load(input);
			}

			@Override
			public void toGCFile(String fileName, TimeMarkFile recs, WellalinPRNData result) throws Exception {
			
				// Each direction string becomes one output channel, numbered by the file's own
				// channel for that direction. The channel is added before its direction is tried,
				// so a direction that is not a compass point still yields a channel.
				for (String chDir: recs.getDirs()) {
					Integer ch = recs.getChannelFromDir(chDir);					
					ChannelData channel = result.header.S.addChannel(ch);
					// Directions that are not compass points are left unset.
					try {
						Compass c = Compass.fromString(chDir);
						channel.to1.setDir(ChannelDirEnum.fromCode(c.code()));
					} catch (Exception e) {}
				}

				
				// Only the time header is copied here; the station header is built from the
				// channels above instead of being copied as axl does.
				result.header.T.copyFrom(recs.header.rtdheader.T);

				for (VehicleTallyRec rec : recs.tallies) {
					result.addTally(rec);
				}
			}
		},
		axl {
			@Override
			public boolean matchFilename(String fileName) {
				return fileName.endsWith(".csv") && !fileName.endsWith("PV.csv");
			}

			@Override
			public TimeMarkFile decodeFile(File input, GeoCountsRawFileConverterOptions options) throws Exception {
				TimeMarkVolDecoder decoder = new TimeMarkVolDecoder();
				return decoder.load(input);
			}

			@Override
			public void toGCFile(String fileName, TimeMarkFile recs, WellalinPRNData result) throws Exception {
				// The whole station header is copied from the decoded file, so the channels come
				// from the file header rather than from getDirs as in cls and pvr.
				result.header.S.copyFrom(recs.header.rtdheader.S);
				result.header.T.copyFrom(recs.header.rtdheader.T);
				
				for (VehicleTallyRec rec : recs.tallies) {
					result.addTally(rec);
				}
			}
		},
		pvr {
			@Override
			public boolean matchFilename(String fileName) {
				return fileName.endsWith("PV.csv") || fileName.endsWith("PV.log");
			}

			@Override
			public TimeMarkFile decodeFile(File input, GeoCountsRawFileConverterOptions options) throws Exception {
				TimeMarkDecoder decoder = new TimeMarkDecoder();
				// The date order comes from native option "F", which createOptions sets to "DDMM".
				decoder.setDDMM_or_MMDD(options.getNative("F"));
				return decoder.load(input);
			}

			@Override
			public void toGCFile(String fileName, TimeMarkFile recs, WellalinPRNData result) throws Exception {
				for (String chDir: recs.getDirs()) {
					Integer ch = recs.getChannelFromDir(chDir);					
					ChannelData channel = result.header.S.addChannel(ch);
					// Directions that are not compass points are left unset.
					try {
						Compass c = Compass.fromString(chDir);
						channel.to1.setDir(ChannelDirEnum.fromCode(c.code()));
					} catch (Exception e) {}
				}

				// Declares the record layout before any vehicle is added: axle count, class and
				// speed for each vehicle, and spacing for each axle.
				result.header.VV.addField(VehicleFieldsEnum.naxles);
				result.header.VV.addField(VehicleFieldsEnum.vclass);
				result.header.VV.addField(VehicleFieldsEnum.speed);
				result.header.VA.addField(AxleFieldsEnum.aspace);
				
				for (TimeMarkVehicleRecord rec : recs.vehicles()) {
					result.addVehicle(rec.toVehicle());
				}
				
				// Tallies are optional in a per-vehicle file, and the time header is copied only
				// when there is at least one.
				if (recs.tallies.size() > 0) {
					result.header.T.copyFrom(recs.header.rtdheader.T);
					for (VehicleTallyRec rec : recs.tallies) {
						result.addTally(rec);
					}
				}
			}
		};

		/**
		 * Only the name's suffix is tested, never the content.
		 */
		public abstract boolean matchFilename(String fileName);

		public abstract TimeMarkFile decodeFile(File input, GeoCountsRawFileConverterOptions options) throws Exception;

		/**
		 * Fills result from recs; doConvert has already created result with the decoded start
		 * date.
		 */
		public abstract void toGCFile(String fileName, TimeMarkFile recs, WellalinPRNData result) throws Exception;

	}

	
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text;
	}
	

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// The name is checked first, so an unrecognised name is rejected without reading the
		// lines.
		DataType dt = getFromFilename(fileName);
		if (dt == null) return false;
		if (lines.size() < 2) return false;
		if (lines.get(0).startsWith("Data File:") && lines.get(1).startsWith("Site Code:")) {
			// Example:
			//
			// Data File: SR140 TW 10.00 AM NT PV.csv
			// Site Code: 9999/3

			return true;
		}
		return false;
	}


	/**
	 * Carries the single native option "F", the date order handed to the per-vehicle decoder.
	 */
	public class TimeMarkConverterOptions extends GeoCountsRawFileConverterOptions { 

		private TimeMarkConverterOptions() {
			// Setting default options.
			setNative("F", "DDMM");
		}

		public Map<String, String> getNativeOptions() {
			HashMap<String,String> result = new HashMap<String,String>();
			result.put("F", "Date format. E.g DDMM");
			return result;
		}
	}
	

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		return new TimeMarkConverterOptions();
	}


	/**
	 * Returns the first type whose suffix test passes, or null. For example "x PV.csv" fails cls,
	 * fails axl because of its PV.csv ending, and returns pvr.
	 */
	private DataType getFromFilename(String fileName) {
		for (DataType dt : DataType.values()) {
			if (dt.matchFilename(fileName)) return dt;
		}
		return null;
	}


	@Override
	protected String doConvert(
			File input, 
			File outputToDir, 
			GeoCountsRawFileConverterOptions options,
			Predicate<Object> shouldContinue) throws Exception {

		// Relies on the name having passed canConvert, which rejects names that no DataType
		// matches.
		DataType dt = getFromFilename(input.getName());

		TimeMarkFile data = dt.decodeFile(input, options);
		
		
		// The output is created with the decoded start date before toGCFile runs, so the
		// type-specific mapping fills a header that already exists.
		WellalinPRNData gcData = 
				super.createWellalinPRNData(input.getName(), data.header.startDate, null, null);
		
		dt.toGCFile(input.getName(), data, gcData);
		gcData.header.F.FV.addSource(data.header.dataFile);

		gcData.header.S.SL.copyFrom(data.header.rtdheader.S.SL);
		gcData.header.S.SE.addStationRec(EquipmentStationElementField.countersetup, data.header.sensorLayout);
		// Spacing is added only when it is positive, and then to every channel created by
		// toGCFile, all with the same value.
		if (data.header.getSensorSpacingMeters() > 0) {
			for (ChannelData ch : gcData.header.S.getAllChannels()) {
				gcData.header.S.SE.addChannelRec(
						EquipmentChannelElementField.sensorspacing, 
						ch.getChannelID(), 
						data.header.getSensorSpacingMeters());
			}
		}
		// The header's site code and the output directory are passed to writeGCData, and its
		// return value becomes the result.
		return writeGCData(gcData, data.header.siteCode, outputToDir);
	}

}
