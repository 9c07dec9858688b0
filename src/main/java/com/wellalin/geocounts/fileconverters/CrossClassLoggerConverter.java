/*
 * Converts CrossClass logger CSV records into a raw traffic data file of single vehicles.
 * doConvert decodes all records, takes the first record's counter ID as the station ID and
 * collects the distinct lanes. createGeocountsFile sets up two-detector vehicle fields without
 * axle spacings or weight, with the austroads94 classifier, then drops naxles and adds length and
 * qc. It adds one channel per lane and then each record.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.cross.CrossClassDecoder;
import com.wellalin.traffic.codecs.cross.CrossClassVehRec;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class CrossClassLoggerConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.delimited;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		return lines.get(0).contains("Id,CounterId,Timestamp,Lane,Direction");
	}

	@Override
	protected String doConvert(File input, File outputToDir,
			GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		CrossClassDecoder decoder = new CrossClassDecoder();
		List<CrossClassVehRec> recs = decoder.load(input);
		// The first record sets the station ID for the whole file, so an empty record list throws
		// here.
		String stationID = Integer.toString(recs.get(0).counterID);
		Set<Integer> lanes = computeLanes(recs);
		WellalinPRNData gcData = createGeocountsFile(input.getName(), recs, lanes);
		return writeGCData(gcData, stationID, outputToDir); 
	}
	
	private HashSet<Integer> computeLanes(List<CrossClassVehRec> recs) {
		// Being a set, it holds each lane once, however many vehicles used it.
		HashSet<Integer> result = new HashSet<Integer>();
		for (CrossClassVehRec v: recs) result.add(v.lane);
		return result;
	}
	
	private WellalinPRNData createGeocountsFile(String fileName, List<CrossClassVehRec> recs, Set<Integer> lanes) throws Exception {
		// Starts at time 0; the station's time range is built from the vehicles that are accepted
		// below.
		WellalinPRNData data = super.createWellalinPRNData(fileName, 0L, null, null);
		
		SetVehicleFieldsForTwoDetectors setVehicleFieldsFor2Detectors = new SetVehicleFieldsForTwoDetectors();
		setVehicleFieldsFor2Detectors.hasAxleSpacings = false;
		setVehicleFieldsFor2Detectors.hasWeight = false;
		setVehicleFieldsFor2Detectors.addClassifier(WKClassificationSystemName._austroads94);
		setVehicleFieldsFor2Detectors.operate(data);
		
		// These changes come after operate, so they edit the field list operate set up.
		data.header.VV.removeField(VehicleFieldsEnum.naxles);
		data.header.VV.addField(VehicleFieldsEnum.length);
		data.header.VV.addField(VehicleFieldsEnum.qc);
		
		for (Integer lane: lanes) data.header.S.addChannel(lane);
		
		for (CrossClassVehRec v: recs) {
			// Only vehicles that addVehicle accepts widen the station time range, so rejected
			// records do not stretch it.
			if (data.addVehicle(v.toVehicle()))
				data.header.S.SR.update(v.time);
		}
		
		return data;
	}

}
