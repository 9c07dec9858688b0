/*
 * Reads Culway CRD text files, from disk or from lines already in memory, into raw traffic data
 * with vehicles and hourly status tallies. doConvert and loadText both run a CRDReader with the
 * CRDOptions settings and pass its output to toGCFile. toGCFile builds a one-channel header with
 * seventeen user-defined tally fields and adds the vehicles and tallies. It can also number the
 * vehicles, and it picks the station ID. fetchRawRecords reloads the file and looks up raw vehicle
 * records by time.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.culway.CRDCommentRec;
import com.deus.wim.culway.CRDReader;
import com.deus.wim.culway.CRDVehicleRec;
import com.deus.wim.culway.CulwayCalibrationFactors;
import com.deus.wim.culway.CulwayRawTallyRec;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TimedObject;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CulwayRawDataConverter extends AbstractTrafficFileConverter {

	
	@Override
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.text;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// The name must end in crd, in any case, and some line must start with a double quote.
		// With no braces, the for loop is the if's only statement.
		if (fileName.toLowerCase().endsWith("crd"))
			for (String line: lines) {
				if (line.length() > 0 && line.charAt(0)=='"')
					return true;
			}
		return false;
	}


	/**
	 * doConvert and loadText cast their options to CRDOptions, so the options passed to them must
	 * be made here.
	 */
	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		return new CRDOptions();
	}
	
	
	public CRDReader.CRDFileData loadRawData(File input, Predicate<Object> shouldContinue) throws Exception {
		return CRDReader.read(input.getAbsolutePath(), shouldContinue);
	}

	
	@Override
	public RawTrafficDataPlusFilename loadText(List<String> rawLines, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		CRDOptions crdopts = (CRDOptions) options;
		CRDReader.NextLineProducer_List reader = new CRDReader.NextLineProducer_List(rawLines);
		CRDReader processor = new CRDReader();
		CRDReader.CRDDataFile crdData = new CRDReader.CRDDataFile();
		// The in-memory path passes calibration values as raw strings from getCurrentValues.
		// doConvert instead passes parsed factors from toCalFactors.
		processor.doProduce(reader, null, crdopts.locid, crdopts.rescue_DDL_Cars, crdopts.rescue_DDL_CVs, 0, false, 0, crdopts.getCurrentValues(), crdData);
		// With no source file, toGCFile passes null as the file name.
		return toGCFile(null, crdData, crdopts);
	}
	
	@Override
	public void fetchRawRecords(File input, Iterable<Long> times, Predicate<TimedObject> outputRaw) throws Exception {
		// The file is reloaded on each call. Each requested time is looked up and passed to
		// outputRaw, and a false answer ends the loop early.
		CRDReader.CRDFileData rawData = loadRawData(input, null);
		for (Long absoluteTime: times) {
			CRDVehicleRec rawRec = rawData.getVehicleRec(absoluteTime);
			boolean shouldContinue = outputRaw.test(rawRec);
			if (!shouldContinue) break;
		}
	}
	
	
	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		CRDOptions crdopts = (CRDOptions) options;
		CRDReader processor = new CRDReader();
		// toCalFactors starts from a new CulwayCalibrationFactors and applies only the option
		// values it finds.
		CRDReader.CRDDataFile crdData = processor.load(input, crdopts.locid, crdopts.rescue_DDL_Cars, crdopts.rescue_DDL_CVs, 0, false, 0, crdopts.toCalFactors());
		RawTrafficDataPlusFilename gcdata = toGCFile(input, crdData, crdopts);
		// The data is written under the station ID that toGCFile set in the header.
		return writeGCData(gcdata.data, gcdata.header().S.SI.getValue(), dirToWriteData); 
	}
	
	
	private RawTrafficDataPlusFilename toGCFile(File sourceFile, CRDReader.CRDDataFile input, CRDOptions crdopts) throws Exception {
		// The start time is 0 for now; the station start comes from the data or, failing that,
		// from the tallies further down.
		WellalinPRNData result = super.createWellalinPRNData(sourceFile!=null?sourceFile.getName():null, 0, null, null);
		
		result.header.T.TD = TallyDurationEnum.hr;
		
		result.header.S.addChannel(1);

		// These names must match the ones toTally sets: four quiescent-zero slots plus thirteen
		// status values.
		for (int qz=0; qz<4; qz++) result.header.T.TF.addField("crd_qz"+qz, 0);
		result.header.T.TF.addField("crd_sl", 0);
		result.header.T.TF.addField("crd_s1s2", 0);
		result.header.T.TF.addField("crd_s2s1", 0);
		result.header.T.TF.addField("crd_g40ac", 0);
		result.header.T.TF.addField("crd_l2ac", 0);
		result.header.T.TF.addField("crd_as", 0);
		result.header.T.TF.addField("crd_rv", 0);
		result.header.T.TF.addField("crd_ct", 0);
		result.header.T.TF.addField("crd_ps", 0);
		result.header.T.TF.addField("crd_a2d", 0);
		result.header.T.TF.addField("crd_st", 0);
		result.header.T.TF.addField("crd_lv", 0);
		result.header.T.TF.addField("crd_sf", 0);
		
		SetVehicleFieldsForTwoDetectors op = new SetVehicleFieldsForTwoDetectors();
		op.hasWeight = true;
		op.hasTallies = false;
		op.operate(result);
		
		// Vehicles are put on channel 1, the only channel declared above.
		input.setVehicleChannel(1);
		result.addVehicles(input.getVehicleList());

		// Put tallies into the result:
		for (CulwayRawTallyRec crdTally: input.tallies) {
			// Each CRD tally becomes a channel 1 record at the tally's own time, and toTally fills
			// its user-defined values.
			VehicleTallyRec tly = result.header.T.create(1, 0, crdTally.getTime());
			toTally(crdTally, tly);
			result.addTally(tly);
		}
		
		// Comments are not yet stored in the result:
		for (CRDCommentRec rec: input.comments) {
		}
		
		// Assign vehicle ID numbers:
		if (crdopts.addVehicleID) {
			// IDs run from 1 in the order observations() gives the vehicles, so three vehicles get
			// 1, 2 and 3.
			result.header.VV.addField(VehicleFieldsEnum.vehicleid);
			long vehID = 1L;
			for (VehicleRec veh: result.observations()) {
				veh.id = vehID;
				vehID++;
			}
		}
		
		// When the header has no start time yet, it is taken from the tallies, so gcStart below
		// has a time to use.
		if (!result.header.S.SR.hasStartTime())
			result.setStationStartStopFromTallies(true);
		GregorianCalendar gcStart = RawFmtUtils.newGregorianCalendar(result.header.S.SR.getStartTime());
		
		// Station ID:
		String stationID = input.getStationIDFromComments();
		// The option value is used only when the file's comments give no ID.
		if (stationID==null) stationID = crdopts.stationID;
		result.header.S.SI.set(stationID);

		// Convert to dpfn
		RawTrafficDataPlusFilename dpfn = new RawTrafficDataPlusFilename(result);
		// The file name carries the same station ID and start date as the header.
		dpfn.fileName.setStationID(stationID);
		dpfn.fileName.setStartDate(gcStart);
		return dpfn;
	}
	

	
	private void toTally(CulwayRawTallyRec crdTally, VehicleTallyRec result) {
		// Each value goes into the user-defined field of the same name that toGCFile declared.
		for (int qz=0; qz<4; qz++) result.userdefined.setValue("crd_qz"+qz, crdTally.getQuiescentZero(qz));
		result.userdefined.setValue("crd_sl", crdTally.getSignalLevel());
		result.userdefined.setValue("crd_s1s2", crdTally.getS1_S2());
		result.userdefined.setValue("crd_s2s1", crdTally.getS2_S1());
		result.userdefined.setValue("crd_g40ac", crdTally.getExceeded40Axles());
		result.userdefined.setValue("crd_l2ac", crdTally.getLess_2_AxleCount());
		result.userdefined.setValue("crd_as", crdTally.getAxle_Speed());
		result.userdefined.setValue("crd_rv", crdTally.getReverseVehicles());
		result.userdefined.setValue("crd_ct", crdTally.getCarTally());
		result.userdefined.setValue("crd_ps", crdTally.getPowerSupply());
		result.userdefined.setValue("crd_a2d", crdTally.getA2DOverrange());
		result.userdefined.setValue("crd_st", crdTally.getStrainThreshold());
		result.userdefined.setValue("crd_lv", crdTally.getLoggedVehCount());
		result.userdefined.setValue("crd_sf", crdTally.getSteerFaults());
	}
	
	
	/**
	 * An inner, non-static class, so each instance belongs to a converter instance, as in
	 * createOptions.
	 */
	public class CRDOptions extends GeoCountsRawFileConverterOptions {
		
		// processing options:
		public boolean addVehicleID = false;

		// for 'CRD' family of raw files:
		public int locid = 0; // location id
		/**
		 * locid and these two flags go unchanged to CRDReader on both load paths.
		 */
		public boolean rescue_DDL_Cars = false;
		public boolean rescue_DDL_CVs = false;
		public String stationID = "UNKNOWN"; // Fallback: used only if no station ID is found in comments in raw file.
		
		// Cal factors for Culway:
		// may override (if set) the calibration factors used in the raw file:
		public final CulwayCalibrationFactors toCalFactors() {
			// Each factor passes its value from a new CulwayCalibrationFactors as the fallback to
			// getNativeDouble. With only sens set, the other five stay at those values.
			CulwayCalibrationFactors result = new CulwayCalibrationFactors();
			result.setSensitivity(getNativeDouble("sens", result.getSensitivity()));
			result.setInfluenceLength(getNativeDouble("inf", result.getInfluenceLength()));
			result.setNonLinearPower(getNativeDouble("nlp", result.getNonLinearPower()));
			result.setSteerFactor(getNativeDouble("steer", result.getSteerFactor()));
			result.setDetectorSpacing(getNativeDouble("det", result.getDetectorSpacing()));
			result.setCarThresh(getNativeDouble("car", result.getCarThresh()));
			return result;
		}
		
		public Map<String, String> getCurrentValues() {
			// Uses the same six keys as toCalFactors, but as raw strings for loadText.
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("sens", super.getNative("sens")); 
			result.put("inf", super.getNative("inf"));
			result.put("nlp", super.getNative("nlp"));
			result.put("steer", super.getNative("steer"));
			result.put("det", super.getNative("det"));
			result.put("car", super.getNative("car"));
			return result;
		}
		
		public Map<String, String> getNativeOptions() {
			// Lists the six supported native option keys, each with a null value.
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("sens", null); // double
			result.put("inf", null); // double
			result.put("nlp", null); // double
			result.put("steer", null); // double
			result.put("det", null); // double
			result.put("car", null); // double
			return result;
		}
		
	}
	
}
