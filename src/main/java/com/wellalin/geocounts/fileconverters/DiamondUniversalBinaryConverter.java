/*
 * Converts a binary counter file, decoded by IRDTCCBinaryReader, into a WellalinPRNData and writes
 * it through writeGCData under the file's station ID. doConvert first builds the header from the
 * file setup in createGeocountsFile: station fields, serial numbers, tally duration, length and
 * speed bins, and one channel per configured lane. Then it takes one of two paths. In the direct
 * path it fills per-period tallies and per-vehicle records itself, may run the first matching
 * TransformPVREnum operator to turn tallies into synthetic vehicles, and adds sensor timestamps or
 * lane pulses. In the other path the reader's own hourly tallies and vehicle list are copied over.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.ird.IRDTCCBinaryReader;
import com.deus.wim.ird.ubf.BinnedCountData;
import com.deus.wim.ird.ubf.BinnedLengthClassData;
import com.deus.wim.ird.ubf.BinnedSpeedClassData;
import com.deus.wim.ird.ubf.BinnedSpeedLengthClassData;
import com.deus.wim.ird.ubf.LaneConfiguration;
import com.deus.wim.ird.ubf.LaneSensorPulse;
import com.deus.wim.ird.ubf.RawVehicle;
import com.deus.wim.ird.ubf.RawVehicleEnhanced;
import com.deus.wim.ird.ubf.RawVehicleEnhancedWithBinsAndWIMVehicleRecord;
import com.deus.wim.ird.ubf.RawVehicleWithBins;
import com.deus.wim.ird.ubf.SnMisErrorBin;
import com.deus.wim.ird.ubf.TCCBinaryHeader;
import com.deus.wim.ird.ubf.TimestampSensorActivation;
import com.deus.wim.ird.ubf.UBFFileData;
import com.deus.wim.ird.ubf.UniversalBinRecord;
import com.deus.wim.ird.ubf.UniversalBinRecordList;
import com.deus.wim.ird.ubf.UniversalTallyRecord;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleLengthClassifier;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ClassifiedLengthDef;
import geocounts.traffic.formats.ClassifiedSpeedDef;
import geocounts.traffic.formats.EquipmentChannelElementField;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TallyPartOrder;
import geocounts.traffic.formats.TallyPartOrderEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.RawTrafficDataOperator;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Converts a UBF binary counter file into WellalinPRNData. With useDirectToGC the records are
 * mapped here one by one; otherwise the reader's own tally and vehicle conversion is used.
 */
public class DiamondUniversalBinaryConverter extends AbstractTrafficFileConverter {

	/**
	 * Maps a length-binning scheme ID from the file setup to its cutoff lengths; toLengthBins
	 * falls back to index bins whenever the scheme is unknown or getBins yields null.
	 */
	enum WKLengthBinningSchemes {
		DEFAULT_LEN("DEFAULTX.LEN") {
			@Override
			public double[] getBins() {
				// Returns a new array on each call, so a caller may keep or change it without
				// touching other callers.
				return new double[]{1.82d, 3.04d, 4.56d, 6.09d, 7.61d, 9.13d, 12.18d, 15.23d, 18.28d, 21.33d, 24.37d, 27.42d};
			}
		},
		VICROADS_LEN("VICROADS.LEN") {
			@Override
			public double[] getBins() {
				double[] r = null;
				// The classifier class is loaded by name at runtime; any Throwable, such as a
				// missing class, a failed cast or a constructor exception, leaves r null, and the
				// caller then uses index bins instead.
				try {
					VehicleLengthClassifier lengthClass = (VehicleLengthClassifier)
							(Class.forName("gov.vicroads.traffic.Telemetry4BinClassifier")).newInstance();
					r = lengthClass.getCutoffLengthsIgnoreFirst();
				} catch (Throwable e) {
				}
				return r;
			}
		},
		V_RDS_LEN("V-RDS.LEN") {
			@Override
			public double[] getBins() {
				// Both IDs give the same cutoffs, including null when the VICROADS lookup fails.
				return VICROADS_LEN.getBins();
			}
		}
		;

		public final String ID;

		WKLengthBinningSchemes(String id) {
			this.ID = id;
		}
		public abstract double[] getBins();

		/**
		 * Matches the ID case-insensitively; a null or unknown name matches nothing and returns
		 * null, since equalsIgnoreCase(null) is false.
		 */
		public static WKLengthBinningSchemes fromName(String name) {
			for (WKLengthBinningSchemes s : WKLengthBinningSchemes.values()) {
				if (s.ID.equalsIgnoreCase(name)) {
					return s;
				}
			}
			return null;
		}
	}

	/**
	 * Speed scheme names are compared case-insensitively in toSpeedBins; any name that matches
	 * none of them gets the generic 10.0 setting.
	 */
	final String DEFAULT_SPD = "DEFAULTX.SPD";
	final String[] vr_speed_names = new String[]{"VICROADS.SPD","V-RDS.SPD"};
	final int vr_speed_bin_kph = 5;
	final int default_speed_bin_mph = 5;

	public DiamondUniversalBinaryConverter() {
		super();
	}

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.binary;
	}

	@Override
	public boolean canConvert(String fileName, byte[] data) {
		fileName = fileName.toLowerCase();
		// The file name is lowercased first, so "DATA.BIN" also passes; the byte check runs only
		// for names ending in .bin or .bin_1.
		if (!(fileName.endsWith(".bin") || fileName.endsWith(".bin_1"))) return false;

		// Accepts the file only when its first byte is 1.
		return (data[0]==1);
	}

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		return new UBFOptions();
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions opts, Predicate<Object> shouldContinue) throws Exception {
		// The cast holds only for options made by createOptions.
		UBFOptions options = (UBFOptions)opts;

		IRDTCCBinaryReader decoder = new IRDTCCBinaryReader();
		UBFFileData data = decoder.load(input, false);

		// The header is built before any records are added, because later steps read its tally
		// setup, such as TO, TL, TS and TD, to decide what to fill and which transform applies.
		WellalinPRNData gcData = createGeocountsFile(input.getName(), data);
		
		if (options.useDirectToGC) {
			addTalliesToGCFile(data, gcData);
			addVehiclesToGCFile(data, gcData);
			
			// Operators are tried in declaration order and only the first whose shouldConvert is
			// true runs, so convertsl2ivr wins over convertlength2ivr when both qualify. The
			// setup's bds text is logged as the change comment.
			for (TransformPVREnum op : TransformPVREnum.values()) {
				if (op.shouldConvert(options, gcData)) {
					op.convert(gcData, data.ubfSetup.bds.toString());
					break;
				}
			}
			
			//only include if nothing else is in the file
			if ((data.ubfRecords.numberOfRecords() == 0) && (data.ubfRecords.getByPeriod().size() == 0)) {
				addTimestampsToGCFile(data, gcData);
			}

			//always add lane sensor pulses if there are any
			if (data.ubfRecords.hasLaneSensorPulses()) {
				addLaneSensorPulsesToGCFile(data, gcData);
			}

		} else {
			// In this path none of the direct-path steps apply: no transform, timestamps or lane
			// pulses.
			IRDTCCBinaryReader.UBFFileDataConvertedToTrafficServer output = decoder.convertToTalliesAndVehicles(data.ubfSetup, data.ubfRecords);

			addTalliesAndVehiclesToGCFile(output, gcData);
		}

		return super.writeGCData(gcData, data.getStationID(), dirToWriteData);
	}










	/**
	 * Prints the station ID, then one line per record, starting with its record type.
	 */
	private void debug(UBFFileData data, PrintStream out) {
		out.println(data.getStationID());
		for (UniversalBinRecord o : data.ubfRecords) {
			out.println(o.getRecordType() + " " + o.toString());
		}
	}


	/**
	 * Example: a scheme named "defaultx.len" gives the twelve fixed cutoffs; an unknown name with
	 * totalNumber 5 gives {0, 1, 2, 3, 4}. A VICROADS lookup that fails also falls back to these
	 * index values.
	 */
	private double[] toLengthBins(UBFFileData input) throws Exception {
		double[] result = null;

		WKLengthBinningSchemes lengthScheme = WKLengthBinningSchemes.fromName(input.ubfSetup.bds.lengthBins.name);

		if (lengthScheme!=null) {
			result = lengthScheme.getBins();
		}

		if (result==null) {
			result = new double[input.ubfSetup.bds.lengthBins.totalNumber];
			for (int i = 0; i < result.length; i++) {
				result[i] = (i);
			}
		}

		return result;
	}


	/**
	 * Three cases, checked in order. DEFAULTX.SPD passes a fixed pair of values, either VR name
	 * passes 5.0, and any other name passes 10.0. Each case uses the file's own bin count:
	 * "V-RDS.SPD" with 20 bins leads to setFrom(name, 20, 5.0).
	 */
	private void toSpeedBins(UBFFileData input, ClassifiedSpeedDef result) {
		if (input.ubfSetup.bds.speedBins.name.equalsIgnoreCase(DEFAULT_SPD)) {
			result.setFrom(input.ubfSetup.bds.speedBins.name, input.ubfSetup.bds.speedBins.totalNumber, 8.0467, 32.1868);
			return;
		}
		for (String spd_name : vr_speed_names) {
			if (input.ubfSetup.bds.speedBins.name.equalsIgnoreCase(spd_name)) {
				result.setFrom(input.ubfSetup.bds.speedBins.name, input.ubfSetup.bds.speedBins.totalNumber, 5.0);
				return;
			}
		}
		result.setFrom(input.ubfSetup.bds.speedBins.name, input.ubfSetup.bds.speedBins.totalNumber, 10.0);
	}























	/**
	 * Builds the survey description from up to three lines joined by single spaces: infoLine1, or
	 * description1 if infoLine1 is empty, then description2, then infoLine2. Example: infoLine1
	 * empty, description1 "North", description2 "Main St", infoLine2 null gives "North Main St".
	 */
	private String toString(TCCBinaryHeader header) {
		ArrayList<String> lines = new ArrayList<>();

		if (isNotNull(header.expandedSiteInfo.infoLine1)) {
			lines.add(header.expandedSiteInfo.infoLine1);
		} else if (isNotNull(header.description1)) {
			lines.add(header.description1);
		}

		if (isNotNull(header.description2)) {
			lines.add(header.description2);
		}

		if (isNotNull(header.expandedSiteInfo.infoLine2)) {
			lines.add(header.expandedSiteInfo.infoLine2);
		}

		StringBuilder result = new StringBuilder();
		for (String l : lines) {
			if (result.length()>0) {
				result.append(' ');
			}
			result.append(l);
		}

		return result.toString();
	}

	/**
	 * True only for a non-null, non-empty string; a string of spaces still counts as content.
	 */
	private boolean isNotNull(String value) {
		if (value==null) return false;
		return (value.length()>0);
	}








	/**
	 * Fills the header from the setup and returns the data with no records yet; the callers that
	 * follow add tallies and observations.
	 */
	private WellalinPRNData createGeocountsFile(String fileName, UBFFileData input) throws Exception {
		if (input.ubfSetup.header.numberOfDifferentRecordIntervals > 1) {
		}


		WellalinPRNData data = super.createWellalinPRNData(fileName, input.ubfSetup.header.fromDate,
				(input.ubfSetup.counterSerialNumber.serialValue), null);

		// A load error does not stop conversion; its message is kept in FE with whatever the
		// loader did return.
		if (input.error!=null) {
			data.header.F.FE = input.error.getMessage();
		}

		if (isNotNull(input.ubfSetup.header.expandedSiteInfo.userId)) {
			data.header.S.ST = input.ubfSetup.header.expandedSiteInfo.userId;
		}

		// Two serial numbers go in, one from the setup and one from the expanded site info.
		data.header.S.SN.add(input.ubfSetup.counterSerialNumber.serialValue);
		data.header.S.SN.add(input.ubfSetup.header.expandedSiteInfo.serialNumberOfCounter);

		data.header.S.SR.setStartTime(input.ubfSetup.header.fromDate);
		data.header.S.SR.setEndTime(input.ubfSetup.header.toDate);

		// Tally duration comes from the first interval length only.
		data.header.T.TD = TallyDurationEnum.fromMinutes(input.ubfSetup.header.lengthOfInterval[0]);

		data.header.S.SE.addStationRec(EquipmentStationElementField.countertype, (input.ubfSetup.header.unitType));
		data.header.S.SE.addStationRec(EquipmentStationElementField.counterversion, (input.ubfSetup.header.creatingUnitVersionNumber));
		data.header.S.SE.addStationRec(EquipmentStationElementField.counterid, (input.getStationID()));

		//add the description of the survey
		data.header.S.SL.addStationLabel(StationLabelElementField.description, toString(input.ubfSetup.header));

		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.qc);

		// Length and speed definitions are set only when the file declares bins of that kind;
		// otherwise TL and TS stay as the header created them.
		if (input.ubfSetup.bds.lengthBins.totalNumber > 0) {
			double[] lengthBins = toLengthBins(input);
			data.header.T.TL.setFrom(input.ubfSetup.bds.lengthBins.name, lengthBins);
		}

		if (input.ubfSetup.bds.speedBins.totalNumber>0) {
			toSpeedBins(input, data.header.T.TS);
		}

		// A TO holding TP is what convertsl2ivr checks before it runs. The axle class set is used
		// only when the file has no speed-by-length data.
		if (input.ubfRecords.hasSpeedByLength()) {
			data.header.T.TO.set(new TallyPartOrder[]{TallyPartOrderEnum.TF, TallyPartOrderEnum.TP});
		} else if (input.ubfSetup.bds.axleBins.totalNumber>0) {
			data.header.T.TC.setAll(input.ubfSetup.bds.axleBins.name, input.ubfSetup.bds.axleBins.totalNumber, 0);
		}

		// Channels are keyed by lane number, not by position in the lane list, and each one gets
		// the lane's text as its label and its first-to-last sensor spacing.
		for (LaneConfiguration lane : input.ubfSetup.getLaneConfiguration()) {
			int channelID = lane.getLaneNumber();
			data.header.S.addChannel(channelID);
			data.header.S.SL.addChannelLabel(channelID, StationLabelElementField.description, lane.laneInformationString);
			data.header.S.SE.addChannelRec(EquipmentChannelElementField.sensorspacing, channelID, lane.firstToLastSensorSpacing);
		}

		return data;
	}

	/**
	 * Every channel named by an hourly tally is added to the header before the tallies are stored,
	 * because tallies may refer to channels that the lane configuration did not declare.
	 */
	private void addTalliesAndVehiclesToGCFile(IRDTCCBinaryReader.UBFFileDataConvertedToTrafficServer output, WellalinPRNData result) throws Exception {

		for (HourlyTallyRecord tally : output.hourlyTallyList) {
			Iterator<HourlyTallyRecord.HourlyChannelTally> it = tally.getHourlyChannelTallies();
			while (it.hasNext()) {
				HourlyTallyRecord.HourlyChannelTally hct = it.next();

				if (!result.header.S.hasChannel(hct.getChannel())) {
					result.header.S.addChannel(hct.getChannel());
				}
			}
		}
		result.addHTR(output.hourlyTallyList);

		result.addVehicles(output.vehList);
	}

	/**
	 * Periods are recomputed from the file's start date before grouping. Each period then gets one
	 * tally per active lane, starting on the hour, and every record in that period fills those
	 * tallies by lane index.
	 */
	private void addTalliesToGCFile(UBFFileData output, RawTrafficData result) throws Exception {
		output.ubfRecords.recomputeTrafficDataPeriods(output.ubfSetup.header.fromDate);

		//get all vehicle tallies grouped by period of time
		for (UniversalBinRecordList.ByPeriod period : output.ubfRecords.getByPeriod()) {
			GregorianCalendar gc = period.getCalendar();
			// Calling get makes the calendar compute its fields before trimHour changes them.
			gc.get(Calendar.MINUTE);
			RawFmtUtils.trimHour(gc);

			//create vehicle the tallies that we're going to populate
			VehicleTallyRec[] vtr = new VehicleTallyRec[output.ubfSetup.header.numberOfActiveLanes];
			for (int lane_index = 0; lane_index < vtr.length; lane_index++) {
				int l = output.ubfSetup.getLaneConfiguration().get(lane_index).getLaneNumber();

				vtr[lane_index] = result.header.T.create(l, 0,  gc.getTimeInMillis());

				//add it to the hourly tally record
				result.addTally(vtr[lane_index]);
			}

			//each period may have one record of each type of data (lengths, total counts, speeds?)
			for (UniversalBinRecordList.BySetInPeriod setInPeriod : period.binRecords) {
				//get each record type for this period and add to the vehicle tally records
				for (UniversalTallyRecord ubr : setInPeriod) {

					// Several record types set totalMotorized, so within a period the last such
					// record wins. For example, COUNT_DATA followed by BINNED_SPEED_CLASS_DATA
					// leaves the speed record's total.
					switch (ubr.getRecordType()) {
						case COUNT_DATA:
							BinnedCountData bcd = (BinnedCountData)ubr;
							for (int lane_index = 0; lane_index < vtr.length; lane_index++) {
								vtr[lane_index].trafficmonitoring.totalMotorized = bcd.getLaneTotal(lane_index);
							}
							break;
						case BINNED_SPEED_CLASS_DATA:
							BinnedSpeedClassData bscd = (BinnedSpeedClassData)ubr;
							for (int lane_index = 0; lane_index < vtr.length; lane_index++) {
								vtr[lane_index].trafficmonitoring.totalMotorized = bscd.getLaneTotal(lane_index);
								for (int speedBin = 0; speedBin < bscd.numberOfBins(); speedBin++) {
									vtr[lane_index].countsSpeed[speedBin] = bscd.getLaneCount(lane_index, speedBin);
								}
							}
							break;
						case BINNED_LENGTH_CLASS_DATA:
							BinnedLengthClassData blcd = (BinnedLengthClassData)ubr;
							for (int lane_index = 0; lane_index < vtr.length; lane_index++) {
								vtr[lane_index].trafficmonitoring.totalMotorized = blcd.getLaneTotal(lane_index);
								for (int lengthBin = 0; lengthBin < blcd.numberOfLengths(); lengthBin++) {
									vtr[lane_index].countsLength[lengthBin] = blcd.getLaneCount(lane_index, lengthBin);
								}
							}
							break;
						// Each speed-by-length record holds one length bin, so it fills that one
						// column for every speed bin. A full speed-by-length matrix needs one
						// record per length bin. The loop bound comes from TS, as set by
						// toSpeedBins.
						case BINNED_SPEED_BYLENGTH_CLASS_DATA:
							BinnedSpeedLengthClassData sbl = (BinnedSpeedLengthClassData)ubr;
							for (int lane_index = 0; lane_index < vtr.length; lane_index++) {
								for (int s = 0; s < result.header.T.TS.numberOfBins; s++) {
									int[] lengths = vtr[lane_index].countsSpeedByLength.getData(s);
									lengths[sbl.lengthBin] = sbl.getCount(lane_index, s);
								}
							}
							break;
						case SNMIS_ERROR_BINS:
							SnMisErrorBin sm = (SnMisErrorBin)ubr;
							for (int lane_index = 0; lane_index < vtr.length; lane_index++) {
								vtr[lane_index].trafficmonitoring.countaccuracy = sm.getLaneMisses(lane_index);
							}

						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Sets a length classification sized by TL's maximum bin and declares speed and length fields.
	 * It then turns each of the four raw vehicle record types into an observation in the same way.
	 * Records of other types are skipped.
	 */
	private void addVehiclesToGCFile(UBFFileData output, RawTrafficData result) throws Exception {
		result.header.T.TC.setAll(WKClassificationSystemName._austroads4bin.getName(), result.header.T.TL.getMaximumBin(), 0);
		result.header.VV.addField(VehicleFieldsEnum.speed);
		result.header.VV.addField(VehicleFieldsEnum.length);


		for (UniversalBinRecord ubr : output.ubfRecords) {
			switch (ubr.getRecordType()) {
				case RAW_VEHICLE: {
					RawVehicle rv = (RawVehicle)ubr;
					// Each record gets its own calendar set to the file's start date, so no
					// calendar state carries from one record to the next.
					GregorianCalendar gc  = TimeUtils.newCalendar(output.ubfSetup.header.fromDate);
					Vehicle v = rv.toVehicle(gc, output.ubfSetup);
					VehicleRec vRec = VehicleRec.createNoTZ(rv.getVehLaneNumber(), v.getTime());
					vRec.lengthMeters = v.getLength();
					vRec.speedKph = v.getSpeed();
					vRec.otherClassifications.vclassType[0] = v.getVehicleClass();
					result.addObservation(vRec);
				}
				break;
				case ENHANCED_RAW_VEHICLE: {
					RawVehicleEnhanced rve = (RawVehicleEnhanced)ubr;
					GregorianCalendar gc  = TimeUtils.newCalendar(output.ubfSetup.header.fromDate);
					Vehicle v = rve.toVehicle(gc, output.ubfSetup);
					VehicleRec vRec = VehicleRec.createNoTZ(rve.getVehLaneNumber(), v.getTime());
					vRec.lengthMeters = v.getLength();
					vRec.speedKph = v.getSpeed();
					vRec.otherClassifications.vclassType[0] = v.getVehicleClass();
					result.addObservation(vRec);
				}
				break;
				case RAW_VEHICLE_WITHBINS: {
					// The vclass field is declared only when a record type carrying bins appears.
					result.header.VV.addField(VehicleFieldsEnum.vclass);

					RawVehicleWithBins rveb = (RawVehicleWithBins)ubr;
					GregorianCalendar gc  = TimeUtils.newCalendar(output.ubfSetup.header.fromDate);
					Vehicle v = rveb.toVehicle(gc, output.ubfSetup);
					VehicleRec vRec = VehicleRec.createNoTZ(rveb.getVehLaneNumber(), v.getTime());
					vRec.lengthMeters = v.getLength();
					vRec.speedKph = v.getSpeed();
					vRec.otherClassifications.vclassType[0] = v.getVehicleClass();
					result.addObservation(vRec);
				}
				break;
				case ENHANCED_RAW_VEHICLE_WITH_BINS_AND_WIM_VEHICLE_RECORD: {
					result.header.VV.addField(VehicleFieldsEnum.vclass);

					RawVehicleEnhancedWithBinsAndWIMVehicleRecord rveb = (RawVehicleEnhancedWithBinsAndWIMVehicleRecord)ubr;
					GregorianCalendar gc  = TimeUtils.newCalendar(output.ubfSetup.header.fromDate);
					Vehicle v = rveb.toVehicle(gc, output.ubfSetup);
					VehicleRec vRec = VehicleRec.createNoTZ(rveb.getVehLaneNumber(), v.getTime());
					vRec.lengthMeters = v.getLength();
					vRec.speedKph = v.getSpeed();
					vRec.otherClassifications.vclassType[0] = v.getVehicleClass();
					result.addObservation(vRec);
				} 
				break;
				default: 
					break;
			}
		}
	}





	/**
	 * Pulses become bare observations: vclass is kept, while speed and length are removed because
	 * a pulse carries neither. A channel is registered for each lane number that has pulses.
	 */
	private void addLaneSensorPulsesToGCFile(UBFFileData data, RawTrafficData result) {
		if (!data.ubfRecords.hasLaneSensorPulses()) return;

		if (data.ubfSetup.otherDataSystemSetup!=null) {
			// Spacing is stored in metres, from the first lane's value in centimetres; for
			// example, 250 cm becomes 2.5, always on channel 0.
			result.header.S.SE.addChannelRec(EquipmentChannelElementField.sensorspacing , 0, 
					(data.ubfSetup.otherDataSystemSetup.laneInfo[0].PerVehicleSensorSpacing_cm/(double)100));
		}

		// Lane numbers index this array directly, so they must lie in 0..31.
		int[] channelCount = new int[32];
		for (LaneSensorPulse lsp : data.ubfRecords.getLaneSensorPulse()) {
			channelCount[lsp.getLaneNumber()]++;
		}

		for (int ch = 0; ch < channelCount.length; ch++) {
			if (channelCount[ch]>0) {
				result.header.S.addChannel(ch);
			}
		}

		result.header.VV.addField(VehicleFieldsEnum.vclass);
		result.header.VV.removeField(VehicleFieldsEnum.speed);
		result.header.VV.removeField(VehicleFieldsEnum.length);

		for (LaneSensorPulse lsp : data.ubfRecords.getLaneSensorPulse()) {
			//create an observation for each pulse
			VehicleRec obs = result.header.VV.create(lsp.getLaneNumber(), lsp.getTime());

			//add the information here we have it
			if (lsp.typeOfActivation!=null) {
				// The activation type's ordinal is stored as the class, so the class number
				// depends on the enum's declaration order.
				obs.otherClassifications.vclassType[0] = lsp.typeOfActivation.ordinal();
			}

			result.addObservation(obs);
		}
	}

	/**
	 * Turns sensor activations into one observation each, on the channel given by SensorIndicator,
	 * which must be in 0..7. Channels 0 to 3 are labelled A to D. Once any activation is counted,
	 * vehicle fields, classes, tally fields and tally duration are all cleared, so the output
	 * holds only events.
	 */
	private void addTimestampsToGCFile(UBFFileData data, RawTrafficData result) {
		if (data.sensorActivations.size()==0) return;

		if (data.ubfSetup.otherDataSystemSetup!=null) {
			result.header.S.SE.addChannelRec(EquipmentChannelElementField.sensorspacing , 0, 
					(data.ubfSetup.otherDataSystemSetup.laneInfo[0].PerVehicleSensorSpacing_cm/(double)100));
		}

		int[] channelCount = new int[8];
		for (TimestampSensorActivation tsa : data.sensorActivations) {
			channelCount[tsa.SensorIndicator]++;
		}

		boolean hasActivations = false;
		for (int ch = 0; ch < channelCount.length; ch++) {
			if (channelCount[ch]>0) {
				hasActivations = true;
				result.header.S.addChannel(ch);
				switch (ch) {
					case 0: 
						result.header.S.SL.addChannelLabel(0, StationLabelElementField.description, "A");
						break;
					case 1: 
						result.header.S.SL.addChannelLabel(1, StationLabelElementField.description, "B");
						break;
					case 2: 
						result.header.S.SL.addChannelLabel(2, StationLabelElementField.description, "C");
						break;
					case 3: 
						result.header.S.SL.addChannelLabel(3, StationLabelElementField.description, "D");
						break;

					default:
						break;
				}
			}
		}
		
		if (hasActivations) {
			result.header.VV.clear();
			result.header.T.TC.clear();
			result.header.T.TF.clear();
			result.header.T.TD = TallyDurationEnum.off;
		}

		for (TimestampSensorActivation tsa : data.sensorActivations) {
			//create an observation for each sensor activation
			VehicleRec obs = result.header.VV.create(tsa.SensorIndicator, tsa.getTime());

			result.addObservation(obs);
		}
	}

	/**
	 * useDirectToGC defaults to true, which selects the direct path in doConvert. getNativeOptions
	 * lists each transform name as "true", the same default that shouldConvert passes to
	 * getNativeBoolean.
	 */
	public class UBFOptions extends GeoCountsRawFileConverterOptions {
		public boolean useDirectToGC = true;

		public Map<String, String> getNativeOptions() {
			HashMap<String, String> result = new HashMap<String, String>();

			for (TransformPVREnum op : TransformPVREnum.values()) {
				result.put(op.name(), Boolean.toString(true));
			}

			return result;
		}
	}

	/**
	 * Operators that replace a file's tallies with synthetic per-vehicle records. shouldConvert
	 * decides whether one applies, and convert runs operate and then logs the change in FX with
	 * the current time and the given comment.
	 */
	enum TransformPVREnum implements RawTrafficDataOperator {
		convertsl2ivr {
			@Override
			public boolean shouldConvert(UBFOptions options, RawTrafficData gcData) {
				// Runs unless its native option is false, only when tallies are recording with a
				// TP part, that is speed-by-length data, and only when vehicles are requested.
				if (!options.getNativeBoolean(this.name(), true)) return false;

				if (!gcData.header.T.isRecording()) return false;
				if (!gcData.header.T.TO.hasPart(TallyPartOrderEnum.TP)) return false;

				return options.includeVehicles;
			}

			@Override
			public void operate(RawTrafficData result) {
				result.header.VV.addField(VehicleFieldsEnum.vclass);
				result.header.VV.addField(VehicleFieldsEnum.speed);
				result.header.VV.addField(VehicleFieldsEnum.length);

				for (VehicleTallyRec vtr : result.tallies()) {
					// All synthetic vehicles for a tally start at its actual start time;
					// adjustTimesAndAdd then spreads them across the tally duration.
					long timeUTCNotAccountedFor = vtr.getTimeActualStart();

					ArrayList<VehicleRec> vehs = new ArrayList<>();
					//iterate over the speeds and lengths
					for (int s = 0; s < result.header.T.TS.numberOfBins; s++) {

						// Each vehicle gets its bin's midpoint speed and its length bin's midpoint
						// length, and its class is l+1. For example, a count of 3 at length bin 1
						// gives three records of class 2.
						double speedKph = result.header.T.TS.getBinMid(s);

						int[] lengths = vtr.countsSpeedByLength.getData(s);

						for (int l = 0; l < lengths.length; l++) {
							double lengthMeters = getLengthBinMid(result.header.T.TL, l);

							int countVehs = lengths[l];

							for (int v = 0; v < countVehs; v++) {
								//create a dummy record for each vehicle that was seen
								VehicleRec veh = result.header.VV.create(vtr.channelID, timeUTCNotAccountedFor);
								veh.speedKph = speedKph;
								veh.lengthMeters = lengthMeters;
								veh.otherClassifications.vclassLength = l+1;
								veh.otherClassifications.vclassType[0] = l+1;
								vehs.add(veh);
							}
						}
					}

					adjustTimesAndAdd(vehs, result);
				}

				finishUp(result);
			}

			// Runs after every tally has been converted. TC is set before TL is cleared, because
			// it reads TL's maximum bin. Then tallies and tally settings are cleared and TD is
			// turned off, leaving only vehicle records.
			private void finishUp( RawTrafficData gcData) {
				//set a classification
				gcData.header.T.TC.setAll(WKClassificationSystemName._austroads4bin.getName(), gcData.header.T.TL.getMaximumBin(), 0);

				//clear the tallies
				gcData.clearTallies();

				//set the one that changed
				gcData.header.T.TF.clear();
				gcData.header.T.TL.clear();
				gcData.header.T.TS.clear();
				gcData.header.T.TO.clear();
				gcData.header.T.TD = TallyDurationEnum.off;
			}
		},
		convertlength2ivr {
			@Override
			public boolean shouldConvert(UBFOptions options, RawTrafficData gcData) {
				// Like convertsl2ivr, but it needs TL recording instead of a TP part, and it makes
				// vehicles with length only, no speed.
				if (!options.getNativeBoolean(this.name(), true)) return false;

				if (!gcData.header.T.isRecording()) return false;
				if (!gcData.header.T.TL.isRecording()) return false;

				return options.includeVehicles;
			}

			@Override
			public void operate(RawTrafficData result) throws Exception {
				result.header.VV.addField(VehicleFieldsEnum.vclass);
				result.header.VV.addField(VehicleFieldsEnum.length);

				for (VehicleTallyRec vtr : result.tallies()) {
					long timeUTCNotAccountedFor = vtr.getTimeActualStart();

					ArrayList<VehicleRec> vehs = new ArrayList<>();

					// Each length bin's count becomes that many vehicles at the bin's midpoint,
					// with class l+1.
					for (int l = 0; l < vtr.countsLength.length; l++) {
						double lengthMeters = getLengthBinMid(result.header.T.TL, l);

						for (int v = 0; v < vtr.countsLength[l]; v++) {
							//create a dummy record for each vehicle that was seen
							VehicleRec veh = result.header.VV.create(vtr.channelID, timeUTCNotAccountedFor);
							veh.lengthMeters = lengthMeters;
							veh.otherClassifications.vclassLength = l+1;
							veh.otherClassifications.vclassType[0] = l+1;
							vehs.add(veh);
						}
					}

					adjustTimesAndAdd(vehs, result);
				}

				finishUp(result);
			}

			private void finishUp( RawTrafficData gcData) {
				//set a classification
				gcData.header.T.TC.setAll(WKClassificationSystemName._austroads4bin.getName(), gcData.header.T.TL.getMaximumBin(), 0);

				//clear the tallies
				gcData.clearTallies();

				//set the one that changed
				gcData.header.T.TF.clear();
				gcData.header.T.TL.clear();
				gcData.header.T.TS.clear();
				gcData.header.T.TO.clear();
				gcData.header.T.TD = TallyDurationEnum.off;
			}
		},
		/**
		 * shouldConvert always returns false, so doConvert's loop never selects this operator;
		 * operate only sets the classification and the vehicle fields.
		 */
		convertvehtovr {
			@Override
			public void operate(RawTrafficData result) throws Exception {
				result.header.T.TC.setAll(WKClassificationSystemName._austroads4bin.getName(), result.header.T.TL.getMaximumBin(), 0);
				result.header.VV.addField(VehicleFieldsEnum.vclass);
				result.header.VV.addField(VehicleFieldsEnum.speed);
				result.header.VV.addField(VehicleFieldsEnum.length);
			}

			@Override
			public boolean shouldConvert(UBFOptions options, RawTrafficData gcData) {
				return false;
			}
		};

		/**
		 * Returns the midpoint between the bin's lower edge and its upper edge, for example (3.04
		 * + 4.56) / 2 = 3.80. A bin at or past getMaximumBin has no upper edge of its own, so it
		 * ends 1 m past the last bin's maximum.
		 */
		protected double getLengthBinMid(ClassifiedLengthDef TL, int bin) {
			double binLower = TL.getBinLower(bin);
			double binUpper = 0;

			if (bin<TL.getMaximumBin()) {
				binUpper = TL.getBinMaxMeters(bin);
			} else {
				binUpper = TL.getBinMaxMeters(TL.getMaximumBin()-1) + 1;
			}

			return ((binUpper-binLower)/2) + binLower; 
		}

		/**
		 * Spreads the vehicles evenly over one tally duration and adds them in list order. If
		 * getMSecs is 900000 and there are 4 vehicles, the step is 225000 and the offsets are 0,
		 * 225000, 450000 and 675000. A single vehicle keeps its start time, and an empty list adds
		 * nothing.
		 */
		protected void adjustTimesAndAdd(List<VehicleRec> vehs, RawTrafficData result) {

			if (vehs.size()==0) return;

			//adjust the times of each so that there is a reasonable spread between them
			long timeInc = vehs.size()>1 ? result.header.T.TD.getMSecs()/vehs.size() : 0;
			long adjustMilliseconds = 0;
			for (VehicleRec veh : vehs) {
				veh.addTime(adjustMilliseconds);
				result.addObservation(veh);

				adjustMilliseconds += timeInc;
			}
		}

		public abstract boolean shouldConvert(UBFOptions options, RawTrafficData gcData);

		/**
		 * operate runs first, so if it throws, no change entry is logged.
		 */
		public void convert(RawTrafficData result, String comment) throws Exception {
			operate(result);
			result.header.F.FX.addChange(System.currentTimeMillis(), this.name(), "converter", comment);
		}

	}
}
