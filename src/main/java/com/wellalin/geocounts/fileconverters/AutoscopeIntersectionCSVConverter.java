/*
 * Converts Autoscope intersection CSV exports into turning movement tallies. doConvert decodes the
 * file with InsyncCSVDecoder. createGeocountsData starts a WellalinPRNData at the decoded start
 * time, turns the decoded data into turning movement data and hands it to setTMD. setTMD uses the
 * inner AutoscopeClassRelationships, which folds all vehicle classes into one motorized total. The
 * result is always written under the fixed station ID AUTOSCOPEUNKNOWN, whatever the file holds.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.rythm.InsyncCSVDecoder;
import com.wellalin.traffic.processor.TurningMovementData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class AutoscopeIntersectionCSVConverter extends AbstractTrafficFileConverter {

	
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.delimited;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		if (lines.size() > 1) {
			// The file is accepted only when the first line holds all three column names and at
			// least one more line follows it.
			if (lines.get(0).contains("Date-UTC") && lines.get(0).contains("ApproachType") && lines.get(0).contains("SecondsSinceLastExit")) return true;
		}
		return false;
	}
	
	@Override
	public String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		InsyncCSVDecoder decoder = new InsyncCSVDecoder();
		InsyncCSVDecoder.AutoscopeTMData data = decoder.load(input);
		WellalinPRNData gcData = createGeocountsData(input.getName(), data);
		return super.writeGCData(gcData, "AUTOSCOPEUNKNOWN", dirToWriteData);
	}
	
	private WellalinPRNData createGeocountsData(String fileName, InsyncCSVDecoder.AutoscopeTMData data) throws Exception {
		WellalinPRNData result = super.createWellalinPRNData(fileName, data.getStartTime(), null, null);
		TurningMovementData tmd = data.toTMD(15, 1);
		ClassificationRelationships class_relationships = new AutoscopeClassRelationships();
		super.setTMD(result, tmd, class_relationships);
		return result;
	}
	
	/**
	 * Class mapping for this source: the motorized classification system, a single motorized
	 * summary field, and class counts summed into that field.
	 */
	private class AutoscopeClassRelationships implements ClassificationRelationships {
		
		/**
		 * Always reports success after setting the motorized system on the definition.
		 */
		public boolean setTC(TallyRecordsDef def) {
			WKClassificationSystemName._motorized.set(def);
			return true;
		}
		
		public List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields() {
			ArrayList<TrafficMonitoringTallyFieldNamespace> result = new ArrayList<>();
			result.add(TrafficMonitoringTallyFieldNamespace.motorized);
			return result;
		}
		
		@Override
		public void addClassData(int[] classCounts, VehicleTallyRec result, UnitsUsed FU) throws Exception {
			// Adds to any total already on the record. For class counts {3, 5, 2}, totalMotorized
			// grows by 10.
			for (int vehClass=0; vehClass<classCounts.length; vehClass++) {
				result.trafficmonitoring.totalMotorized += classCounts[vehClass];
			}
		
		}

		@Override
		public void addCrossingData(int[] cw, int[] acw, VehicleTallyRec result, UnitsUsed FU) throws Exception {
		}
		
	}

}
