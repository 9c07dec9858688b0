/*
 * Converts spreadsheet intersection reports that the decoder recognises into the generic format.
 * It creates the data from the report date, copies the study name and sets the vehicle class
 * labels. setTMD then fills the tallies through InnoTechCR, which passes class and crossing counts
 * to the class system set chosen for the report. The result is written under the report's own
 * station ID.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.innovarytech.InnoTechClassSystemSet;
import com.wellalin.traffic.codecs.innovarytech.TMCExcelInnovaryIntersectionReportDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class InnovaryTechExcelIntersectionReportConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.excel;
	}
	
	@Override
	public boolean canConvert(String fileName, byte[] data) {
		TMCExcelInnovaryIntersectionReportDecoder decoder = new TMCExcelInnovaryIntersectionReportDecoder();
		return decoder.canInterpret(data);
	}

	@Override
	protected String doConvert(File input, File dirToWriteData,
			GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		TMCExcelInnovaryIntersectionReportDecoder decoder = new TMCExcelInnovaryIntersectionReportDecoder();
		TMCExcelInnovaryIntersectionReportDecoder.InnoTechTMCF tmData = decoder.load(input);
		
		RawTrafficData gcData = super.createWellalinPRNData(
				input.getName(),
				tmData.getDate(), null, null);
		gcData.header.S.SA = tmData.header.attributes.Study_Name;
		
		// The labels are set in the order that getVehicleClassNamesInWKOrder returns them, so
		// label positions match that class order.
		StationLabelElementField.TC.setLabels(gcData.header.S.SL, tmData.getVehicleClassNamesInWKOrder());
		
		InnoTechCR class_relationships = new InnoTechCR(tmData.useSet);

		super.setTMD(gcData, tmData, class_relationships);
		return super.writeGCData(gcData, tmData.header.getStationID(), dirToWriteData);
	}
	
	/**
	 * Connects the report's class system set to ClassificationRelationships. The summary fields
	 * are fixed as motorized then peds, and setTC always returns true after applying the set.
	 */
	static class InnoTechCR implements ClassificationRelationships {
		private InnoTechCR(InnoTechClassSystemSet useSet) {
			this.useSet = useSet;
			summaryFields.add(TrafficMonitoringTallyFieldNamespace.motorized);
			summaryFields.add(TrafficMonitoringTallyFieldNamespace.peds);
		}
		@Override
		public boolean setTC(TallyRecordsDef def) {
			useSet.WK.set(def);
			return true;
		}
		/**
		 * The list itself is returned, not a copy, so callers share and can change it.
		 */
		private ArrayList<TrafficMonitoringTallyFieldNamespace> summaryFields = new ArrayList<TrafficMonitoringTallyFieldNamespace>();
		@Override
		public List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields() {
			return summaryFields;
		}
		final private InnoTechClassSystemSet useSet;
		
		@Override
		public void addClassData(int[] countsVehType,
				VehicleTallyRec result, UnitsUsed FU) throws Exception {
			// FU is not used; the counts pass straight to the set.
			useSet.applyWKCounts(countsVehType, result);
		}
		@Override
		public void addCrossingData(int[] cw, int[] acw, VehicleTallyRec result, UnitsUsed FU) throws Exception {
			useSet.applyWKPedCrossingData(cw, acw, result);
		}
	}
}
