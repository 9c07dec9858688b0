/*
 * Converts spreadsheets that TurningMovementXLSDecoder accepts: canConvert asks the decoder about
 * the raw bytes, and doConvert loads the file, builds output from its cover sheet and tally data
 * and writes it under the cover's station ID. The cover supplies date, coordinates, location,
 * county, a parent station label and per-route direction path names. Tallies are filled by the
 * inherited setTMD with WVClassRelationships, which maps each row's vehicle classes onto the
 * output counts and a motorized total.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;

import gov.wvdot.traffic.TurningMovementXLSDecoder;
import gov.wvdot.traffic.WvDOHVehicleClassifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class WVTMDSpreadsheetConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.excel;
	}
	
	@Override
	public boolean canConvert(String fileName, byte[] data) {
		TurningMovementXLSDecoder decoder = new TurningMovementXLSDecoder();
		return decoder.canInterpret(data);
	}

	@Override
	protected String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		TurningMovementXLSDecoder decoder = new TurningMovementXLSDecoder();
		TurningMovementXLSDecoder.TurningMovementExcelFile data = decoder.loadFile(input);
		WellalinPRNData gcData = createGeocountsData(input.getName(),data);
		
		return super.writeGCData(gcData, data.cover.getStationID(), outputToDir);
	}

	private WellalinPRNData createGeocountsData(String fileName, TurningMovementXLSDecoder.TurningMovementExcelFile data) throws Exception {
		WVClassRelationships class_relationships = new WVClassRelationships();
		
		// Latitude first, then longitude, passed as the fourth argument.
		double[] ll = new double[] {data.cover.LATITUDE,data.cover.LONGITUDE};
		WellalinPRNData result = super.createWellalinPRNData(fileName, data.cover.getDate(), null, ll);
		
		result.header.S.SL.addStationLabel(StationLabelElementField.description, data.cover.LOCATION);
		result.header.S.SL.addStationLabel(StationLabelElementField.regionname, data.cover.COUNTY);
		result.header.S.SL.addOtherSystemStationLabel("trafficserverparentid", data.cover.STATION_ID);

		for (int r=0;r<data.cover.ROUTES.length;r++) {
			// Null slots and routes with an empty description are skipped, so only described
			// routes get a direction label.
			if (data.cover.ROUTES[r]!=null) {
				if (data.cover.ROUTES[r].description.length()>0) {
					// The route direction's code is handed straight to ChannelDirEnum.fromCode, so
					// it must be a code that method knows.
					ChannelDirEnum dir = ChannelDirEnum.fromCode(data.cover.ROUTES[r].direction.code());
					result.header.S.SL.addDirectionLabel(dir, StationLabelElementField.pathname, data.cover.ROUTES[r].description);
				}
			}
		}
		
		super.setTMD(result, data.data, class_relationships);
		
		return result;
	}
	
	static class WVClassRelationships implements ClassificationRelationships {
		/**
		 * One classifier per relationships object supplies the class system ID and highest class
		 * number for setTC.
		 */
		private WvDOHVehicleClassifier classifier = new WvDOHVehicleClassifier();

		@Override
		public boolean setTC(TallyRecordsDef def) {
			// Declares the class system as the classifier's GCID in decimal text with its maximum
			// class.
			def.TC.setAll(Long.toString(classifier.getGCID()), classifier.getMaximum(), 0);
			return true;
		}

		@Override
		public List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields() {
			ArrayList<TrafficMonitoringTallyFieldNamespace> result = new ArrayList<TrafficMonitoringTallyFieldNamespace>();
			result.add(TrafficMonitoringTallyFieldNamespace.motorized);
			return result;
		}

		@Override
		public void addClassData(int[] classData, VehicleTallyRec result, UnitsUsed FU) throws Exception {
			int motorized = 0;
			// Reads indices 0 to 16 inclusive, 17 values, so classData needs at least 17 entries;
			// counts 2 and 3 in classes 1 and 5, rest zero, give totalMotorized 5.
			for (int vc=0;vc<=16;vc++) {
				result.countsVehType.set(vc, classData[vc]);
				motorized += classData[vc];
			}
			result.trafficmonitoring.totalMotorized = motorized;
		}

		@Override
		public void addCrossingData(int[] cw, int[] acw, VehicleTallyRec result, UnitsUsed FU) throws Exception {
			// not supported
		}
	}
}
