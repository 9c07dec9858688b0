/*
 * Reads a text file with RTMSStatReader, builds a WellalinPRNData record from it and writes it out
 * under the station ID from the file header. canConvert accepts a file as soon as any line begins
 * with one of two markers. doConvert fills in the header fields and channels first, then adds the
 * tallies and, only when pv records exist, the vehicle records.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.iss.RTMSFile;
import com.wellalin.traffic.codecs.iss.RTMSStatReader;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class RTMSConverter extends AbstractTrafficFileConverter{

	@Override public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text;
	}
	
	/**
	 * Every line is scanned, so a marker anywhere in the file is enough; an empty list gives
	 * false.
	 */
	@Override public boolean canConvert(String fileName, List<String> lines) {
		for(String line : lines){
			if(line.startsWith("MESSAGE NO. ")){return true;}
			if(line.startsWith("pv  ")){return true;}
		}
		return false;
	}
	
	@Override public String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		RTMSStatReader reader = new RTMSStatReader();
		RTMSFile data = reader.load(input);
		WellalinPRNData gcData = super.createWellalinPRNData(input.getName(), data.getStartDate(), null, null);
			gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
			gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
			gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);
			// Both the per-vehicle header fields and the vehicle records depend on this count, so
			// a file with no pv records yields tallies only.
			int number_of_pv = data.numberOfPv();
			if(number_of_pv>0){
				gcData.header.VV.addField(VehicleFieldsEnum.vclass);
				gcData.header.VV.addField(VehicleFieldsEnum.speed);
				gcData.header.VV.addField(VehicleFieldsEnum.length);
			}
			
			// Channels are added as the inclusive range minCh to maxCh, so IDs in between are
			// added even if they carry no data; for example, minCh 1 and maxCh 4 adds 1, 2, 3 and
			// 4, and maxCh below minCh adds none.
			for(int channelID=data.minCh;channelID<=data.maxCh;channelID++){
				gcData.header.S.addChannel(channelID);
			}

			gcData.addHTR(data.toTallies());
			if(number_of_pv>0){gcData.addVehicles(data.toVehicles());}
		return super.writeGCData(gcData,data.header.getStationID(), dirToWriteData);
	}

}
