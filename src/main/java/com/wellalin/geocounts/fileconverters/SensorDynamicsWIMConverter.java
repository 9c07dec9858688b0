/*
 * Converts a pair of tab-separated exports into one traffic data file: a vehicle table (speed,
 * class, length per WimId) and an axle table (weight, spacing, left/right weights per axle). The
 * vehicle file is read first into a list indexed by WimId. Axle lines are then streamed, and
 * consecutive rows sharing a WimId are grouped into one VehicleRec. BuildVehicleRec fills that
 * record from the matching vehicle row and adds it to a RawTrafficData, which is sorted, given its
 * start/stop times and written under the station ID. Subclasses swap the input source by
 * overriding buildFile, parseVehicles and parseAxles.
 */
package com.wellalin.geocounts.fileconverters;

import com.vaultagemedia.apputils.CopyUtils;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TimedObject;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class SensorDynamicsWIMConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.delimited;
	}

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// Only the first line is inspected, for a column name of the axle table; an empty list
		// throws IndexOutOfBoundsException here.
		if(lines.get(0).contains("SpacingToPreviousInMm")) {
			return true;
		}
		return false;
	}

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		GeoCountsRawFileConverterOptions result = new GeoCountsRawFileConverterOptions();
		return result;
	}

	/**
	 * Carries the input file for the parse methods; the channel is 1 unless a subclass overrides
	 * getChannelID.
	 */
	public static abstract class SensorDynamicsWIMFile {
		File src;

		protected int getChannelID() {
			return 1;
		}

		protected abstract String getStationID();

	}

	public static class SensorDynamicsWIMCSVFile extends SensorDynamicsWIMFile {
		final File vehicleFile;

		@Override
		protected String getStationID() {
			return "marulan";
		}

		/**
		 * The file given to the converter is the axle table; the vehicle table is always looked
		 * for as vehicle.csv in the same folder.
		 */
		public SensorDynamicsWIMCSVFile(File axleInput) {
			src = axleInput;
			vehicleFile = new File(axleInput.getParentFile(), "vehicle.csv");
		}

		final File axleFile() {
			return src;
		}
	}

	/**
	 * When vehicle.csv is absent the list stays empty, so every vehicle later has no match in
	 * BuildVehicleRec and keeps only its axle data.
	 */
	protected void parseVehicles(SensorDynamicsWIMFile input, SensorDynamicsWIMConverterVehicleRecordList allVehicles, Predicate<Object> checkContinue) throws Exception {
		SensorDynamicsWIMCSVFile inputFile = (SensorDynamicsWIMCSVFile) input;
		VehicleStringReceiver vsr = new VehicleStringReceiver(allVehicles);
		if (inputFile.vehicleFile.exists()) {
			CopyUtils.parseStrings(inputFile.vehicleFile, vsr);
		}
	}

	protected void parseAxles(SensorDynamicsWIMFile input, Predicate<VehicleRec> bvr) throws Exception {
		SensorDynamicsWIMCSVFile inputFile = (SensorDynamicsWIMCSVFile) input;
		AxleStringReceiver asr = new AxleStringReceiver(inputFile.getChannelID(), bvr);
		CopyUtils.parseStrings(inputFile.axleFile(), asr);
		// A vehicle is only sent when a different WimId arrives, so the last group is still
		// buffered after the file ends and must be flushed here.
		asr.sendCurrentVehicle();
	}

	protected SensorDynamicsWIMFile buildFile(File inputFile) throws Exception {
		return new SensorDynamicsWIMCSVFile(inputFile);
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		// Vehicles must be parsed before axles, because each assembled vehicle is looked up by
		// WimId in allVehicles while axles are read.
		SensorDynamicsWIMFile file = buildFile(input);
		SensorDynamicsWIMConverterVehicleRecordList allVehicles = new SensorDynamicsWIMConverterVehicleRecordList(shouldContinue);
		parseVehicles(file, allVehicles, shouldContinue);
		BuildVehicleRec bvr = new BuildVehicleRec(allVehicles, shouldContinue);
		parseAxles(file, bvr);
		super.setGKandProducer(bvr.gcData);
		// Sorting runs once on the full set, after every vehicle has been added, and before the
		// start/stop times are taken from the observations.
		bvr.gcData.sortObservations();
		bvr.gcData.setStationStartStopFromObservations();
		return super.writeGCData(bvr.gcData, file.getStationID(), dirToWriteData);
	}

	/**
	 * Receives each assembled vehicle, copies speed, class and length from the vehicle row with
	 * the same id, and stores it as an observation; the header declares channel 1 and the vehicle
	 * and axle fields this converter fills.
	 */
	static class BuildVehicleRec implements Predicate<VehicleRec> {
		RawTrafficData gcData;
		private int errors = 0;
		private final Predicate<Object> shouldContinue;
		private final SensorDynamicsWIMConverterVehicleRecordList allVehicles;

		BuildVehicleRec(SensorDynamicsWIMConverterVehicleRecordList allVehicles, Predicate<Object> shouldContinue) {
			this.allVehicles = allVehicles;
			gcData = new RawTrafficData();
			gcData.header.S.addChannel(1);
			gcData.header.VV.addField(VehicleFieldsEnum.vehicleid);
			gcData.header.VV.addField(VehicleFieldsEnum.naxles);
			gcData.header.VV.addField(VehicleFieldsEnum.vclass);
			gcData.header.VV.addField(VehicleFieldsEnum.length);
			gcData.header.VV.addField(VehicleFieldsEnum.speed);
			gcData.header.VA.addField(AxleFieldsEnum.amass);
			gcData.header.VA.addField(AxleFieldsEnum.aspace);
			gcData.header.VA.addField(AxleFieldsEnum.alrb);
			this.shouldContinue = shouldContinue;
		}

		@Override
		public boolean test(VehicleRec t) {
			// Length arrives in millimetres; for example 12500 mm becomes 12.5 metres.
			SensorDynamicsWIMConverterVehicleRecord veh = allVehicles.getFromWIMID(t.id);
			if (veh != null) {
				t.speedKph = veh.VehicleSpeedInKmph;
				t.setTCValue(veh.AustRoadVehicleClass);
				t.lengthMeters = veh.VehicleLengthInMm / 1000.0;
			} else {
				// A vehicle without a matching row is counted here but still added below, with
				// axle data only.
				errors++;
			}
			gcData.addObservation(t);
			// The caller's stop request is passed back so the axle reader can stop early.
			return shouldContinue.test(t);
		}

	}

	/**
	 * Collects vehicle rows and serves as the receiver that VehicleStringReceiver feeds;
	 * wimidIndex maps each WimId to its position in the list.
	 */
	static class SensorDynamicsWIMConverterVehicleRecordList extends ArrayList<SensorDynamicsWIMConverterVehicleRecord> implements Predicate<SensorDynamicsWIMConverterVehicleRecord> {
		private static final long serialVersionUID = 1L;
		final Predicate<Object> shouldContinue;

		SensorDynamicsWIMConverterVehicleRecordList(Predicate<Object> s) {
			this.shouldContinue = s;
		}

		final Map<Long, Integer> wimidIndex = new HashMap<>();

		/**
		 * Returns null when the id was never added, which BuildVehicleRec counts as an error.
		 */
		private SensorDynamicsWIMConverterVehicleRecord getFromWIMID(long id) {
			Integer index = wimidIndex.get(id);
			if (index == null) {
				return null;
			} else {
				return this.get(index);
			}
		}

		@Override
		public boolean test(SensorDynamicsWIMConverterVehicleRecord t) {
			// The index is stored before add, so it equals the new element's position: the third
			// record gets index 2. A repeated WimId overwrites the index, so lookups return the
			// later row.
			wimidIndex.put((long) t.WimId, size());
			add(t);
			return shouldContinue.test(t);
		}
	}

	static class VehicleStringReceiver implements Predicate<String> {
		private Predicate<SensorDynamicsWIMConverterVehicleRecord> receiver;

		VehicleStringReceiver(Predicate<SensorDynamicsWIMConverterVehicleRecord> r) {
			this.receiver = r;
		}

		/**
		 * Each line must hold at least 19 tab-separated fields in this fixed order; fewer fields
		 * throw ArrayIndexOutOfBoundsException and non-numeric values in integer columns throw
		 * NumberFormatException. No header line is skipped here.
		 */
		@Override
		public boolean test(String t) {
			SensorDynamicsWIMConverterVehicleRecord record = new SensorDynamicsWIMConverterVehicleRecord();
			String[] fields = RawFmtUtils.split(t, '\t');
			int i = 0;
			record.WimId = Integer.parseInt(fields[i++]);
			record.VehicleDetectionId = fields[i++];
			record.FrontAxleTimeStamp = fields[i++];
			record.LastAxleTimeStamp = fields[i++];
			record.NumberOfAxles = Integer.parseInt(fields[i++]);
			record.AustRoadVehicleClass = Integer.parseInt(fields[i++]);
			record.GrossWeightInKg = Integer.parseInt(fields[i++]);
			record.VehicleLengthInMm = Integer.parseInt(fields[i++]);
			record.VehicleSpeedInKmph = Integer.parseInt(fields[i++]);
			record.UnbalancedViolation = Integer.parseInt(fields[i++]);
			record.HeightViolation = Integer.parseInt(fields[i++]);
			record.Created = fields[i++];
			record.Updated = fields[i++];
			record.Deleted = Integer.parseInt(fields[i++]);
			record.Enabled = Integer.parseInt(fields[i++]);
			record.LeftWeightInKg = Integer.parseInt(fields[i++]);
			record.RightWeightInKg = Integer.parseInt(fields[i++]);
			record.WheelBaseInMm = Integer.parseInt(fields[i++]);
			record.FlatTyreViolation = Integer.parseInt(fields[i++]);

			return receiver.test(record);
		}
	}

	/**
	 * Buffers the axle rows of the vehicle being assembled. Rows of one vehicle must be contiguous
	 * in the input: if a WimId reappears after another one, it is sent as a second vehicle with
	 * the same id.
	 */
	static abstract class SensorDynamicsWIMConverterAxleRecordReceiver {
		private Predicate<VehicleRec> receiver;
		private int defaultChannelID;

		SensorDynamicsWIMConverterAxleRecordReceiver(int defaultChannelID, Predicate<VehicleRec> r) {
			this.receiver = r;
			this.defaultChannelID = defaultChannelID;
		}

		private final List<SensorDynamicsWIMConverterAxleRecord> axlesRec = new ArrayList<>();

		/**
		 * Requires a non-empty buffer; the first row's WimId identifies the whole group.
		 */
		private int currentVehicleID() {
			return axlesRec.get(0).WimId;
		}

		/**
		 * Requires a non-empty buffer; after sorting, the last row is the highest AxleNumber, so
		 * the vehicle is timed by that axle's Created time.
		 */
		private long currentVehicleTime() {
			return axlesRec.get(axlesRec.size() - 1).getTime();
		}

		/**
		 * Sends the currently process vehicle to the consumer, and then
		 * resets to an empty vehicle
		 * @return whether to continue reading more vehicles
		 */
		protected boolean sendCurrentVehicle() {
			if (axlesRec.size() == 0) {
				return true;
			}
			// Sorting by AxleNumber puts the axles in order before they are copied and before the
			// timing axle is picked.
			Collections.sort(axlesRec);
			VehicleRec result = VehicleRec.createNoTZ(defaultChannelID, currentVehicleTime());
			result.id = currentVehicleID();

			for (SensorDynamicsWIMConverterAxleRecord r : axlesRec) {
				AxleRec axle = result.addAxle();
				axle.amassKg = r.AxleWeightInKg;
				// Spacing in millimetres becomes metres, for example 1350 mm gives 1.35.
				axle.aspaceMeters = r.SpacingToPreviousInMm / 1000.0;
				axle.alrb = r.getLRBalance();
			}
			boolean shouldContinue = receiver.test(result);
			// The buffer is cleared whatever the receiver answered, so a later flush cannot send
			// this vehicle twice.
			axlesRec.clear();
			return shouldContinue;
		}

		/**
		 * Process a newly parsed axle record
		 * @param record newly parsed record
		 * @return true to continue processing files
		 */
		protected boolean addAxleRec(SensorDynamicsWIMConverterAxleRecord record) {
			// The first row after a flush starts a new vehicle without an id comparison.
			if (axlesRec.size() == 0) {
				axlesRec.add(record);
				return true;
			}
			if (currentVehicleID() != record.WimId) {
				// The receiver may ask to stop on the closed vehicle.
				if (!sendCurrentVehicle()) return false;
			}
			// The buffer now holds only this record when a flush just happened, so it starts the
			// next vehicle.
			axlesRec.add(record);
			return true;
		}
	}

	static class AxleStringReceiver extends SensorDynamicsWIMConverterAxleRecordReceiver implements Predicate<String> {
		private int line = 0;

		public AxleStringReceiver(int defaultChannelID, Predicate<VehicleRec> r) {
			super(defaultChannelID, r);
		}

		@Override
		public boolean test(String t) {
			// Only the first line is treated as a header and skipped.
			line++;
			if (line == 1) {
				return true;
			}
			// Each data line needs at least 16 tab-separated fields in this order; short lines or
			// non-numeric integer fields throw.
			String[] fields = RawFmtUtils.split(t, '\t');
			SensorDynamicsWIMConverterAxleRecord record = new SensorDynamicsWIMConverterAxleRecord();
			int i = 0;
			record.Id = Long.parseLong(fields[i++]);
			record.WimId = Integer.parseInt(fields[i++]);
			record.AxleNumber = Integer.parseInt(fields[i++]);
			record.AxleWeightInKg = Integer.parseInt(fields[i++]);
			record.SpacingToPreviousInMm = Integer.parseInt(fields[i++]);
			record.Created = fields[i++];
			record.Updated = fields[i++];
			record.Deleted = Integer.parseInt(fields[i++]);
			record.Enabled = Integer.parseInt(fields[i++]);
			record.LeftWheelType = fields[i++];
			record.RightWheelType = fields[i++];
			record.LeftWeightInKg = Integer.parseInt(fields[i++]);
			record.RightWeightInKg = Integer.parseInt(fields[i++]);
			record.LeftTyreStatus = fields[i++];
			record.RightTyreStatus = fields[i++];
			record.GroupId = Integer.parseInt(fields[i++]);
			return addAxleRec(record);
		}
	}

	/**
	 * Fields shared by vehicle and axle rows; the time of either kind of row comes from its
	 * Created text.
	 */
	public abstract static class SensorDynamicsWIMConverterAbstractRecord implements TimedObject {
		int WimId;
		String Created;
		String Updated;
		int Deleted;
		int Enabled;
		int LeftWeightInKg;
		int RightWeightInKg;

		public long getTime() {
			return RawFmtUtils.parseUniversalDateTime23(Created);
		}

		/**
		 * Returns LRBalance.  Currently returns a simple percentage of axle left / right.
		 */
		public int getLRBalance() {
			// Integer percentage carried by the left side: left 3000 and right 1000 give
			// 100*3000/4000 = 75; left 1 and right 2 give 33, as the division truncates. No weight
			// on either side gives 50.
			int total = LeftWeightInKg + RightWeightInKg;
			if (total == 0) {
				return 50;
			}
			return 100 * LeftWeightInKg / total;
		}

	}

	public static class SensorDynamicsWIMConverterVehicleRecord extends SensorDynamicsWIMConverterAbstractRecord implements Comparable<SensorDynamicsWIMConverterVehicleRecord> {
		String VehicleDetectionId;
		String FrontAxleTimeStamp;
		String LastAxleTimeStamp;
		int NumberOfAxles;
		int AustRoadVehicleClass;
		int GrossWeightInKg;
		int VehicleLengthInMm;
		int VehicleSpeedInKmph;
		int UnbalancedViolation;
		int HeightViolation;
		int WheelBaseInMm;
		int FlatTyreViolation;

		@Override
		public int compareTo(SensorDynamicsWIMConverterVehicleRecord o) {
			// Orders vehicle rows by their Created time.
			return Long.compare(this.getTime(), o.getTime());
		}
	}

	public static class SensorDynamicsWIMConverterAxleRecord extends SensorDynamicsWIMConverterAbstractRecord implements Comparable<SensorDynamicsWIMConverterAxleRecord> {
		long Id;
		int AxleNumber;
		int AxleWeightInKg;
		int SpacingToPreviousInMm;
		String LeftWheelType;
		String RightWheelType;
		String LeftTyreStatus;
		String RightTyreStatus;
		int GroupId;

		@Override
		public int compareTo(SensorDynamicsWIMConverterAxleRecord o) {
			// Orders axles by AxleNumber, lowest first.
			return this.AxleNumber - o.AxleNumber;
		}
	}

}
