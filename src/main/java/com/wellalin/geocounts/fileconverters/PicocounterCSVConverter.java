/*
 * Converts Picocounter text exports into traffic data files. The input is first decoded as
 * interval tallies, then as hose axle hits, and finally as per-vehicle records, and the first
 * decoder that finds data wins. convert then fills the header and records for whichever of these
 * lists are non-empty, giving each kind its own channels. doConvert names the output file from the
 * first record time and a station ID taken from the header by the chosen StationIDFrom rule. It
 * then writes the file in the text format.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.houstonradar.ArmadilloDecoder;
import com.wellalin.traffic.codecs.vehiclecounts.PicoCountFile;
import com.wellalin.traffic.codecs.vehiclecounts.PicoCountHeader;
import com.wellalin.traffic.codecs.vehiclecounts.PicoCountTextAxleHitsDecoder;
import com.wellalin.traffic.codecs.vehiclecounts.PicoCountTextDecoder;
import com.wellalin.traffic.codecs.vehiclecounts.PicoCountTextTalliesDecoder;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.EquipmentChannelElementField;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** converts picocounter CSV files
 * 
 */
public class PicocounterCSVConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.delimited;
	}
	
	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		// The default options take the station ID from the location, falling back to the ID; a
		// bare PicoConverterOptions instead defaults to the ID.
		PicoConverterOptions result = new PicoConverterOptions();
		result.stationIDFrom = StationIDFrom.location;
		return result;
	}
	
	/**
	 * Tries the decoders in a fixed order and returns at the first file with data, so a file that
	 * holds tallies is never read as hits or vehicles. The hits decoder is the only one given no
	 * decoder config.
	 */
	private PicoCountFile load(File rawFile, PicoConverterOptions options) throws Exception {

		//Attempt to load a PM file..
		PicoCountTextTalliesDecoder decoder1 = new PicoCountTextTalliesDecoder();
		decoder1.setConfig(options.getDecoderConfig());
		PicoCountFile pmFile = decoder1.load(rawFile);
		if (pmFile.tallies.size() > 0) {
			return pmFile;
		}
		
		//Otherwise, an axle hits file..
		PicoCountTextAxleHitsDecoder decoder2 = new PicoCountTextAxleHitsDecoder();
		pmFile = decoder2.load(rawFile);
		if (pmFile.hits.size() > 0) {
			return pmFile;
		}
		
		//Otherwise just pvr data
		PicoCountTextDecoder decoder3 = new PicoCountTextDecoder();
		decoder3.setConfig(options.getDecoderConfig());
		// This last attempt is returned even if it holds no vehicles, which leaves doConvert to
		// detect the empty result through a first time of zero.
		return decoder3.load(rawFile);

	}
	
	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions opts, Predicate<Object> shouldContinue) throws Exception {

		PicoConverterOptions options = (PicoConverterOptions) opts;

		PicoCountFile pmFile = load(input, options);
		long firstTime = pmFile.getFirstTime();

		// A first time of 0 is taken to mean that none of the three decoders found any records.
		if (firstTime == 0) {
			super.throwNoDataFound(input);
		}
		WellalinPRNData gcFile = super.createWellalinPRNData(input.getName(), firstTime, pmFile.header.getSerialNumber(), pmFile.header.getLatLng());
		convert(pmFile, options, gcFile);

		RawTrafficDataFilename fileName = new RawTrafficDataFilename();
		// Applies the same station ID rule as convert, so the file name and the header's SI field
		// agree.
		fileName.setStationID(options.stationIDFrom.getStationID(pmFile.header));
		fileName.setStartDate(TimeUtils.newCalendar(firstTime));

		File gcOutput = new File(dirToWriteData, fileName.toString());
		RawTrafficDataFileTXTEncoder.writeData(gcOutput, gcFile);

		return gcOutput.getName();

	}

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// Double quotes become spaces before trimming, so both Unit Type: and "Unit Type:" at the
		// start of the first line are recognised.
		return lines.get(0).replace('"', ' ').trim().startsWith("Unit Type:");
	}


	/**
	 * Inner (non-static) class, so an instance can only be made through a converter instance, as
	 * createOptions does.
	 */
	public class PicoConverterOptions extends GeoCountsRawFileConverterOptions {
		
		/** where to obtain the station id from */
		public StationIDFrom stationIDFrom = StationIDFrom.ID;
		  
		/** while only used for PVR, we have to have it for some files that do not specify the ClassID..
		 * 
		 * FHWA 15 class scheme has code 1..15
		 */
		public int defaultPVRMaxClass = 15;
		
		/**
		 * Advertises the single native option key that getDecoderConfig is expected to read.
		 */
		public Map<String, String> getNativeOptions() {
			HashMap<String,String> result = new HashMap<String, String>();
			result.put("decoderconfig", "Traffic Server decoder configuration");
			return result;
		}
	}
	
	/**
	 * Each constant picks a different header value to use as the station ID.
	 */
	public static enum StationIDFrom {
		ID {
			@Override
			public String getStationID(PicoCountHeader header) {
				return header.getStationID();
			}
		},
		location {
			@Override
			public String getStationID(PicoCountHeader header) {
				// Falls back to the header's station ID when the location is null, but an empty
				// location string is still used as given.
				String result = header.getLocation();
				if (result != null) {
					return result;
				}
				return ID.getStationID(header);
			}
		},
		serial {
			@Override
			public String getStationID(PicoCountHeader header) {
				return header.getSerialNumber();
			}
		}
		;
		
		public abstract String getStationID(PicoCountHeader header);
	}
	
	/** needs at least 1 active channel to record data or will fail to save as a .prn
	 */
	public void convert(PicoCountFile file, PicoConverterOptions options, WellalinPRNData result) throws Exception {

		// The period is reset to 0 first and only set to the interval length when tallies exist,
		// so vehicle-only and hit-only output carries no tally period.
		result.header.T.setPeriod(0);
		result.header.F.FE = file.header.getComments(); 
		result.header.S.SI.set(options.stationIDFrom.getStationID(file.header));
		
		//Provenance: like prn -> bin conversion, we don't add ourselves
		
		result.header.S.SL.addStationLabel(StationLabelElementField.description, file.header.getLocation());
		result.header.S.SE.addStationRec(EquipmentStationElementField.countertype, file.header.getUnitType());//Actually a different header line, but none have been allocated..

		//Write pmfile..
		if (file.tallies.size() > 0) {
			result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
			
			result.header.S.addChannel(1);//activate like a prn, bin file

			result.header.T.setPeriod(file.header.intervalMinutes());
			for(PicoCountFile.PicoCountTally pm : file.tallies) {
				// Each tally goes on channel 1, lane 0, at its own time, and its total becomes the
				// motorized count.
				VehicleTallyRec rec1 = result.header.T.create(1, 0, pm.getTime());
				TrafficMonitoringTallyFieldNamespace.motorized.add(pm.total, rec1);
				result.addTally(rec1);
			}
		}

		//Write pvr or pvrx file..
		if (file.vehicles.size() > 0) {
			// dirs starts as vehicle counts per direction code and is overwritten in place with
			// the channel assigned to each direction. For example, counts [0,5,0,3] give channel 1
			// to direction 1 and channel 2 to direction 3, leaving [0,1,0,2].
			int[] dirs = ArmadilloDecoder.countInDirection(file.vehicles);
			int channelID = 1;
			for(int dirID=0; dirID<dirs.length; dirID++) {
				if (dirs[dirID] > 0) {
					ChannelData cd = result.header.S.addChannel(channelID);
					cd.to1.setDir(ChannelDirEnum.fromCode(dirID));
					cd.to1.lane = ChannelLaneData.fromCode(1);
					dirs[dirID] = channelID;
					channelID++;
				}
			}
			
			result.header.VV.addField(VehicleFieldsEnum.vclass);
			result.header.VV.addField(VehicleFieldsEnum.speed);
			result.header.VV.addField(VehicleFieldsEnum.naxles);
			result.header.VA.addField(AxleFieldsEnum.aspace);
			
			if (!result.header.T.TC.isRecording()) {
				// When no classification scheme is recording yet, one is set up with
				// defaultPVRMaxClass classes so that vehicle class values can be stored; setting
				// it to 0 or less skips this.
				if (options.defaultPVRMaxClass > 0) {
					result.header.T.TC.setAll("Unknown", options.defaultPVRMaxClass, 1);
				}
			}
		
			for(PicoCountFile.PicoCountVehicle pv : file.vehicles) {
				Vehicle veh = pv.toVehicle();
				
				// Looks up the channel through the vehicle's compass code. This relies on that
				// code indexing the same positions that countInDirection counted.
				channelID = dirs[pv.toCompass().code()];
				veh.setChannel(channelID);

				result.addVehicle(veh);
			}
			
			
			// The end time is taken from the last vehicle in list order.
			result.header.S.SR.setEndTime(file.vehicles.get(file.vehicles.size()-1).getTime());
		}
		
		//write ptc file..
		if (file.hits.size() > 0) {
			result.header.S.addChannel(0);
			result.header.S.addChannel(1);
			result.header.S.SL.addChannelLabel(0, StationLabelElementField.description, "A");
			result.header.S.SL.addChannelLabel(1, StationLabelElementField.description, "B");

			result.header.S.SR.setEndTime(file.hits.get(file.hits.size()-1).getTime());
			
			result.header.S.SE.addChannelRec(EquipmentChannelElementField.sensorspacing, 0, 1.2191999999999998);//4 feet in meters

			for(PicoCountFile.PicoCountHoseHit ht : file.hits) {

				// Hose A hits go to channel 0 and hose B hits go to channel 1, each as a bare
				// observation carrying only a time.
				VehicleRec obs = result.header.VV.create(ht.A_or_B ? 0 : 1, ht.getTime());
				result.addObservation(obs);
			
			}
		}

	}

	
}
