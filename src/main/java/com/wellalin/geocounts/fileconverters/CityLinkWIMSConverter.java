/*
 * Converts CityLink WIMS per-vehicle CSV files into a raw traffic data file of single vehicles.
 * WIMSReader loads every record and fills per-lane counts, and each lane found in those counts
 * becomes a station channel. The header gets two-detector fields with weight and length, the
 * austroads94 classification and a vclass field before the vehicles are added.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.citylink.CityLinkVehicleRecord;
import com.deus.wim.citylink.WIMSReader;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CityLinkWIMSConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.delimited;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		return lines.get(0).startsWith("station_id,departure_timestamp,lane_logical");
	}

	@Override
	protected String doConvert(File input, File dirToWriteData,
			GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {

		WIMSReader reader = new WIMSReader();
		ArrayList<CityLinkVehicleRecord> vehs = new ArrayList<CityLinkVehicleRecord>();
		// load fills this 100-entry array, and TirtlConverter.toLanes turns it into the lanes used
		// as channels.
		int out_countInlanes100[] = new int[100];
		reader.load(input, vehs, out_countInlanes100);
		
		List<Integer> lanes = TirtlConverter.toLanes(out_countInlanes100);
		
		// The first record's time is the start time, so an empty record list throws here.
		long startTime = vehs.get(0).getTime();
		WellalinPRNData gcData = super.createWellalinPRNData(input.getName(), startTime, null, null);
		 
		for (int lane: lanes) {
			gcData.header.S.addChannel(lane);
		}
		
		SetVehicleFieldsForTwoDetectors setVehicleFieldsFor2Detectors = new SetVehicleFieldsForTwoDetectors();
		setVehicleFieldsFor2Detectors.hasWeight = true;
		setVehicleFieldsFor2Detectors.hasLength = true;
		setVehicleFieldsFor2Detectors.operate(gcData);
		WKClassificationSystemName._austroads94.set(gcData.header.T);
		gcData.header.VV.addField(VehicleFieldsEnum.vclass);

		for (CityLinkVehicleRecord clveh: vehs) {
			gcData.addVehicle(clveh.toVehicle());
		}
		
		String stationID = "citylink";
		// The station ID is the text after the last dot, parsed as an integer. For a file named
		// site.007 this gives 7. A non-numeric suffix keeps citylink.
		try {
			int pos = input.getName().lastIndexOf('.');
			int sID = Integer.parseInt(input.getName().substring(pos+1));
			stationID = Integer.toString(sID);
		} catch (Exception e) {}
		gcData.header.S.SI.set(stationID);

		// The name is built from the station ID and the first vehicle's time. The same string
		// names the written file and is returned.
		RawTrafficDataFilename fileName = RawTrafficDataFilename.create(stationID, RawFmtUtils.newGregorianCalendar(startTime), 0);
		File outputFile = new File(dirToWriteData, fileName.toString());
		RawTrafficDataFileTXTEncoder.writeData(outputFile, gcData);
		return fileName.toString();
	}
	
}
