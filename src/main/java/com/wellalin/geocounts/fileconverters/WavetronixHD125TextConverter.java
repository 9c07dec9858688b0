/*
 * Recognises HD125 text exports by two header keys and turns their hourly records into tallies
 * with motorized, speed and occupancy fields, plus sub-period length, an optional class system and
 * channels for the data's channel range, written under the header's station ID.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.wavetronix.HD125TextDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class WavetronixHD125TextConverter extends AbstractTrafficFileConverter {
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		if (lines.size()<10) return false;
		
		boolean hasFileVersion = false;
		boolean hasFirmwareVersion = false;
		for (String line:lines) {
			// Keys match case-insensitively at line start on any line, so "FileVersion=3" counts;
			// files under ten lines are rejected first.
			if (line.toLowerCase().startsWith("fileversion=")) {
				hasFileVersion = true;
			}			
			if (line.toLowerCase().startsWith("firmwareversion=")) {
				hasFirmwareVersion = true;
			}
		}
		return hasFileVersion && hasFirmwareVersion;
	}

	@Override
	public String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		HD125TextDecoder decoder = new HD125TextDecoder();
		HD125TextDecoder.HD125Data data = decoder.load(input);
		
		WellalinPRNData gcData = super.createWellalinPRNData(input.getName(), 0, data.header.SERIALNUMBER, null);
		gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);

		// The first hour's sub-period sets the period; zero or less leaves the header's period as
		// it was, and an empty hours list makes get(0) throw.
		int periodMins = data.hours.get(0).getSubPeriodMins();
		if (periodMins>0) {
			gcData.header.T.setPeriod(periodMins);
		}

		if (data.hasClasses()) {
			gcData.header.T.TC.setAll("HD125 Classes", data.MaxClassID, 0);
		}
		// Every ID from min to max inclusive gets a channel, so min 1 and max 4 add four even if
		// some carry no data.
		for (int ch=data.MinChannelID;ch<=data.MaxChannelID;ch++) {
			gcData.header.S.addChannel(ch);
		}
		
		gcData.addHTR(data.hours, null);
		
		return super.writeGCData(gcData, data.header.getStationID(), dirToWriteData);
	}
}
