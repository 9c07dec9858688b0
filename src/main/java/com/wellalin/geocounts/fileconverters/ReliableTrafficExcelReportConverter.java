/*
 * Converts an Excel traffic report decoded by TMCExcelReportDecoder into count data. canConvert
 * only asks the decoder whether it can interpret the raw bytes. doConvert loads the report, copies
 * its second comment into the station description and the four approach street names into n, s, e
 * and w direction labels. It then passes the data and an RTCR instance to setTMD and writes the
 * result under the report's station ID; RTCR defines the class scheme, the summary fields, and
 * where class and crossing counts go in each VehicleTallyRec.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.reliabletraffic.TMCExcelReportDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ChannelDirEnum;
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

public class ReliableTrafficExcelReportConverter extends AbstractTrafficFileConverter{

	@Override	public GenericCountFileFormat getGenericFormat(File f) {		return GenericCountFileFormat.excel;	}
	@Override	public boolean canConvert(String fileName, byte[] data) {
		TMCExcelReportDecoder decoder = new TMCExcelReportDecoder();
		return decoder.canInterpret(data);
	}
	
	@Override protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		TMCExcelReportDecoder decoder = new TMCExcelReportDecoder();
		TMCExcelReportDecoder.RTTMF tmData = decoder.load(input);
		// A start time of 0 is passed rather than a date taken from the report.
		RawTrafficData gcData = super.createWellalinPRNData(input.getName(), 0, null, null);
		gcData.header.S.SL.addStationLabel(StationLabelElementField.description, tmData.header.comment2);
		gcData.header.S.SL.addDirectionLabel(ChannelDirEnum.n, StationLabelElementField.pathname, tmData.header.NB.Street());
		gcData.header.S.SL.addDirectionLabel(ChannelDirEnum.s, StationLabelElementField.pathname, tmData.header.SB.Street());
		gcData.header.S.SL.addDirectionLabel(ChannelDirEnum.e, StationLabelElementField.pathname, tmData.header.EB.Street());
		gcData.header.S.SL.addDirectionLabel(ChannelDirEnum.w, StationLabelElementField.pathname, tmData.header.WB.Street());
		ClassificationRelationships class_relationships = new RTCR();
		super.setTMD(gcData, tmData, class_relationships);

		return super.writeGCData(gcData,tmData.header.getStationID(), dirToWriteData);
	}


	/**
	 * Maps the first three vehicle-type counts into class positions 1 to 3 and the motorized
	 * total, and the first crossing count into the pedestrian total.
	 */
	static class RTCR implements ClassificationRelationships{

		/**
		 * The same list instance is returned by every getCountSummaryFields call, so a change made
		 * by a caller persists for this RTCR.
		 */
		private ArrayList<TrafficMonitoringTallyFieldNamespace> summaryFields = new ArrayList<>();
		private RTCR(){
			summaryFields.add(TrafficMonitoringTallyFieldNamespace.motorized);
			summaryFields.add(TrafficMonitoringTallyFieldNamespace.peds);
		}

		/**
		 * The class count equals the number of ClassSystem values, so adding a value there widens
		 * the scheme; the method always returns true.
		 */
		@Override public boolean setTC(TallyRecordsDef def) {
			def.TC.setAll("reltraff", TMCExcelReportDecoder.ClassSystem.values().length, 0);
			return true;
		}
		@Override public List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields() {return summaryFields;}
		/**
		 * Needs at least three entries in countsVehType. Each count is added onto totalMotorized
		 * rather than assigned, so counts of 10, 4 and 1 raise the total by 15 on top of whatever
		 * it already held.
		 */
		@Override public void addClassData(int[] countsVehType, VehicleTallyRec result, UnitsUsed FU) throws Exception {	
			result.countsVehType.add(1, countsVehType[0]);
			result.countsVehType.add(2, countsVehType[1]);
			result.countsVehType.add(3, countsVehType[2]);
			result.trafficmonitoring.totalMotorized += countsVehType[0];
			result.trafficmonitoring.totalMotorized += countsVehType[1];
			result.trafficmonitoring.totalMotorized += countsVehType[2];
		}
		/**
		 * Only cw[0] is used, and it is added to totalPedestrians, so repeated calls on one record
		 * accumulate.
		 */
		@Override public void addCrossingData(int[] cw, int[] acw, VehicleTallyRec result, UnitsUsed FU) throws Exception {	
			result.trafficmonitoring.totalPedestrians += cw[0];
		}
	}


}
