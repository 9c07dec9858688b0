/*
 * Reads the same vehicle and axle data from two worksheets of one workbook instead of two text
 * files, and reuses the inherited conversion steps. The workbook is opened in parseVehicles and
 * kept on the file object, so parseAxles depends on parseVehicles having run first. Both sheets
 * are read from row 2 until the first row whose column 0 is empty after Nullifier.nullify, and the
 * station ID is taken from the workbook's folder name.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;
import com.vaultagemedia.apputils.Nullifier;

import geocounts.GenericCountFileFormat;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.util.function.Predicate;

public class SensorDynamicsWIMExcelConverter extends SensorDynamicsWIMConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.excel;
	}

	@Override
	public boolean canConvert(String fileName, byte[] data) {
		// Both the file name prefix and the header of the vehicle sheet must match; any failure to
		// open or read the workbook means the file is not accepted.
		if (!fileName.startsWith("Sample WIM")) {
			return false;
		}
		try {
			Spreadsheet ss = Spreadsheet.create(data);
			WorkSheet ws = ss.getSheet(SensorDynamicsWIMExcelConverterSSTabEnum.WIM_Data.getTabName());
			// Cells are addressed column first, so this is column 1, the position of
			// VehicleDetectionId in the vehicle row order.
			String value1 = ws.asString(1, 1);
			return value1.equalsIgnoreCase("VehicleDetectionId");
		} catch (Exception e) {
			return false;
		}
	}

	static enum SensorDynamicsWIMExcelConverterSSTabEnum {
		WIM_Data,
		Axle_Data,
		;

		/**
		 * The sheet name is the constant name with underscores replaced by spaces, so WIM_Data
		 * becomes "WIM Data".
		 */
		public String getTabName() {
			return this.name().replace('_', ' ');
		}
	}

	@Override
	protected void parseVehicles(SensorDynamicsWIMFile input, SensorDynamicsWIMConverterVehicleRecordList allVehicles, Predicate<Object> checkContinue) throws Exception {
		SensorDynamicsWIMExcelFile file = (SensorDynamicsWIMExcelFile) input;
		// The opened workbook is stored for parseAxles, which reads its second sheet without
		// opening the file again.
		file.ss = Spreadsheet.create(input.src);
		WorkSheet wimData = file.ss.getSheet(SensorDynamicsWIMExcelConverterSSTabEnum.WIM_Data.getTabName());
		int row = 2;

		String wimid = Nullifier.nullify(wimData.asString(0, row));
		while (wimid != null) {
			SensorDynamicsWIMConverterVehicleRecord vehRec = parseVehicle(wimData, row);
			if (!allVehicles.test(vehRec)) {
				return; // finished
			}
			row++;
			wimid = Nullifier.nullify(wimData.asString(0, row));
			// checkContinue is given the next row number after each vehicle row, and can stop the
			// read.
			if (!checkContinue.test(row)) {
				return; // finished
			}
		}
	}

	@Override
	protected void parseAxles(SensorDynamicsWIMFile input, Predicate<VehicleRec> bvr) throws Exception {
		SensorDynamicsWIMExcelFile file = (SensorDynamicsWIMExcelFile) input;
		WorkSheet axleData = file.ss.getSheet(SensorDynamicsWIMExcelConverterSSTabEnum.Axle_Data.getTabName());
		AxleRowReceiver axleReceiver = new AxleRowReceiver(input.getChannelID(), bvr);
		int row = 2;
		String wimid = Nullifier.nullify(axleData.asString(0, row));
		while (wimid != null) {
			// A stop request returns at once, so the vehicle still buffered in the receiver is not
			// sent.
			if (!axleReceiver.test(axleData, row)) {
				return;
			}
			row++;
			wimid = Nullifier.nullify(axleData.asString(0, row));
		}
		axleReceiver.sendCurrentVehicle(); // send last vehicle;
	}

	/**
	 * Columns follow the same 19-field order as the text vehicle file.
	 */
	private SensorDynamicsWIMConverterVehicleRecord parseVehicle(WorkSheet vehicleData, int row) {
		SensorDynamicsWIMConverterVehicleRecord record = new SensorDynamicsWIMConverterVehicleRecord();
		int i = 0;
		record.WimId = vehicleData.asInteger(i++, row);
		record.VehicleDetectionId = vehicleData.asString(i++, row);
		record.FrontAxleTimeStamp = vehicleData.asString(i++, row);
		record.LastAxleTimeStamp = vehicleData.asString(i++, row);
		record.NumberOfAxles = vehicleData.asInteger(i++, row);
		record.AustRoadVehicleClass = vehicleData.asInteger(i++, row);
		record.GrossWeightInKg = vehicleData.asInteger(i++, row);
		record.VehicleLengthInMm = vehicleData.asInteger(i++, row);
		record.VehicleSpeedInKmph = vehicleData.asInteger(i++, row);
		record.UnbalancedViolation = vehicleData.asInteger(i++, row);
		record.HeightViolation = vehicleData.asInteger(i++, row);
		record.Created = vehicleData.asString(i++, row);
		record.Updated = vehicleData.asString(i++, row);
		record.Deleted = vehicleData.asInteger(i++, row);
		record.Enabled = vehicleData.asInteger(i++, row);
		record.LeftWeightInKg = vehicleData.asInteger(i++, row);
		record.RightWeightInKg = vehicleData.asInteger(i++, row);
		record.WheelBaseInMm = vehicleData.asInteger(i++, row);
		record.FlatTyreViolation = vehicleData.asInteger(i++, row);
		return record;
	}

	@Override
	protected SensorDynamicsWIMFile buildFile(File inputFile) throws Exception {
		return new SensorDynamicsWIMExcelFile(inputFile);
	}

	static class SensorDynamicsWIMExcelFile extends SensorDynamicsWIMFile {
		Spreadsheet ss;

		public SensorDynamicsWIMExcelFile(File inputFile) {
			this.src = inputFile;
		}

		@Override
		protected String getStationID() {
			// The workbook's parent folder name serves as the station ID, which assumes the file
			// has a parent folder.
			return src.getParentFile().getName();
		}
	}

	static class AxleRowReceiver extends SensorDynamicsWIMConverterAxleRecordReceiver {

		AxleRowReceiver(int channelID, Predicate<VehicleRec> r) {
			super(channelID, r);
		}

		/**
		 * Columns follow the same 16-field order as the text axle file.
		 */
		private SensorDynamicsWIMConverterAxleRecord parseAxle(WorkSheet axleData, int row) {
			SensorDynamicsWIMConverterAxleRecord record = new SensorDynamicsWIMConverterAxleRecord();
			int i = 0;
			record.Id = axleData.asLong(i++, row);
			record.WimId = axleData.asInteger(i++, row);
			record.AxleNumber = axleData.asInteger(i++, row);
			record.AxleWeightInKg = axleData.asInteger(i++, row);
			record.SpacingToPreviousInMm = axleData.asInteger(i++, row);
			record.Created = axleData.asString(i++, row);
			record.Updated = axleData.asString(i++, row);
			record.Deleted = axleData.asInteger(i++, row);
			record.Enabled = axleData.asInteger(i++, row);
			record.LeftWheelType = axleData.asString(i++, row);
			record.RightWheelType = axleData.asString(i++, row);
			record.LeftWeightInKg = axleData.asInteger(i++, row);
			record.RightWeightInKg = axleData.asInteger(i++, row);
			record.LeftTyreStatus = axleData.asString(i++, row);
			record.RightTyreStatus = axleData.asString(i++, row);
			record.GroupId = axleData.asInteger(i++, row);
			return record;
		}

		/**
		 * Returns false when the vehicle receiver asks to stop on a vehicle closed by this row.
		 */
		public boolean test(WorkSheet axleData, int row) {
			SensorDynamicsWIMConverterAxleRecord record = parseAxle(axleData, row);
			return addAxleRec(record);
		}
	}

}
