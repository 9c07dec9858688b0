/*
 * Turns a TDL traffic file into generic count data: canConvert accepts any text with a line
 * starting with "#DATASTARTS", and doConvert decodes the file with TDLDecoder, builds a
 * RawTrafficData from it and passes it to the inherited writeGCData for output. The build copies
 * the source name, producer version and station setup, declares a vehicle class field and
 * 15-minute motorized and pedestrian tallies, adds the decoded events, then prunes empty channels
 * and rebuilds 15-minute tallies from the vehicles.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.afemas.TDLDecoder;
import com.wellalin.traffic.codecs.afemas.TDLDecoderFile;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.operators.Rebuild15mTalliesFromVehicles;
import geocounts.traffic.formats.operators.RemoveChannelsWithNoVehicles;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/**
 * Converts tdl file to gc.
 */
public class TDLConverter extends AbstractTrafficFileConverter {
	
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text; 
	}
	
	public boolean canConvert(String fileName, List<String> lines) {
		for(String line:lines) {
			// Stops at the first marker line; an empty list or a list with no marker returns
			// false.
			if (line.startsWith("#DATASTARTS")) return true;
		}
		return false;
	}
 
	
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object>shouldContinue) throws Exception {
		TDLDecoder decoder = new TDLDecoder();
		TDLDecoderFile tdldata = decoder.load(input);
		RawTrafficData gcData = convert(input.getName(), tdldata); 
		return super.writeGCData(gcData, input.getName(), dirToWriteData);
	}
	private RawTrafficData convert(String fileName, TDLDecoderFile file) throws Exception {
		RawTrafficData result = new RawTrafficData();
		//setup
		result.header.GK.encodeFrom(GK_ENCODER);
		result.header.F.FV.addSource(fileName);
		result.header.F.FV.producerVersion = file.FV.producerVersion;

		result.header.S.copyFrom(file.S);
		
		result.header.VV.addField(VehicleFieldsEnum.vclass);
		result.header.T.TD = TallyDurationEnum.fromMinutes(15);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.peds);
		result.header.T.TC.setAll("tmc4bankped", 5, 0);
		
		//populate
		result.addObservations(file.events);
		// Runs after the events are added, because start and stop are taken from those
		// observations.
		result.setStationStartStopFromObservations();
		
		//reformat
		new RemoveChannelsWithNoVehicles().operate(result);
		new Rebuild15mTalliesFromVehicles().operate(result);
		return result;
		
	}

}
