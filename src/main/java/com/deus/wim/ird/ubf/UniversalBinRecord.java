/*
 * Base of the decoded data records and the single dispatch point that turns a type byte and its
 * payload into the matching subclass. Subclass constructors consume the payload buffer in field
 * order through the unsigned readers u8, u16 and u32. Reading must therefore start at the
 * payload's first byte.
 */
package com.deus.wim.ird.ubf;

import java.nio.ByteBuffer;

/**
 * One data record of a UBF file. Each record is stored as a type byte, a little-endian u16
 * payload length and the payload; getRecordType names the type. Times are kept as offsets from
 * the header's from date.
 */
public abstract class UniversalBinRecord {

	/**
	 * Each constant carries the type byte read from the file, and read matches on these codes.
	 */
	public enum RecordType {
		COUNT_DATA(16),
		BINNED_SPEED_CLASS_DATA(17),
		BINNED_LENGTH_CLASS_DATA(18),
		BINNED_SPEED_BYLENGTH_CLASS_DATA(19),
		SNMIS_ERROR_BINS(20),
		RAW_VEHICLE(32),
		ENHANCED_RAW_VEHICLE(33),
		RAW_VEHICLE_WITHBINS(34),
		ENHANCED_RAW_VEHICLE_WITH_BINS_AND_WIM_VEHICLE_RECORD(35),
		LANE_SENSOR_PULSE(48);

		public final int code;

		RecordType(int code) {
			this.code = code;
		}
	}

	public abstract RecordType getRecordType();

	/**
	 * Reads the payload of a record with the given type byte, or returns null for a type that is
	 * not a data record.
	 */
	public static UniversalBinRecord read(int code, ByteBuffer payload, long fromDate) {
		// Looks for the constant with this code; codes not listed, such as setup records, fall
		// through to null, which callers must check.
		for (RecordType t : RecordType.values()) {
			if (t.code != code) continue;
			// Only LANE_SENSOR_PULSE takes the from date; the other records keep their times
			// relative to it.
			switch (t) {
				case COUNT_DATA: return new BinnedCountData(payload);
				case BINNED_SPEED_CLASS_DATA: return new BinnedSpeedClassData(payload);
				case BINNED_LENGTH_CLASS_DATA: return new BinnedLengthClassData(payload);
				case BINNED_SPEED_BYLENGTH_CLASS_DATA: return new BinnedSpeedLengthClassData(payload);
				case SNMIS_ERROR_BINS: return new SnMisErrorBin(payload);
				case RAW_VEHICLE: return new RawVehicle(payload);
				case ENHANCED_RAW_VEHICLE: return new RawVehicleEnhanced(payload);
				case RAW_VEHICLE_WITHBINS: return new RawVehicleWithBins(payload);
				case ENHANCED_RAW_VEHICLE_WITH_BINS_AND_WIM_VEHICLE_RECORD: return new RawVehicleEnhancedWithBinsAndWIMVehicleRecord(payload);
				case LANE_SENSOR_PULSE: return new LaneSensorPulse(payload, fromDate);
			}
		}
		return null;
	}

	public static int u8(ByteBuffer b) {
		// Widening keeps the value unsigned, so byte 0xFF gives 255 rather than -1; u16 and u32 do
		// the same, u32 into a long, in the buffer's set byte order.
		return Byte.toUnsignedInt(b.get());
	}

	public static int u16(ByteBuffer b) {
		return Short.toUnsignedInt(b.getShort());
	}

	public static long u32(ByteBuffer b) {
		return Integer.toUnsignedLong(b.getInt());
	}
}
