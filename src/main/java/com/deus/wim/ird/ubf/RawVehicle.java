/*
 * Decodes the vehicle records of types 32 to 35 into raw integer fields and converts them to a
 * Vehicle on demand. The constructor reads the fixed part and then calls readFields, which
 * subclasses override to read their extra bytes in order. Each subclass therefore adds only the
 * fields it has. The time stays an offset until toVehicle adds the calendar's time.
 */
package com.deus.wim.ird.ubf;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

/**
 * One vehicle as measured. Payload: u32 milliseconds from the from date, u8 lane number, u16
 * speed in tenths of a kph (tenths of a mph in imperial units), u16 length in cm (tenths of a
 * foot), then the fields of the richer record types.
 */
public class RawVehicle extends UniversalBinRecord {
	final long offset;
	final int lane;
	final int speed;
	final int length;
	/**
	 * Stays 0 for record types that carry no axle count.
	 */
	int axles;
	/** -1 for a record without bins. */
	int lengthBin = -1;

	RawVehicle(ByteBuffer b) {
		offset = u32(b);
		lane = u8(b);
		speed = u16(b);
		length = u16(b);
		// Called from the constructor, so overrides run before their own subclass's constructor
		// body and may only write fields declared in this class.
		readFields(b);
	}

	/** Reads the fields a record type has after the length. */
	void readFields(ByteBuffer b) {
	}

	/** u8 speed bin, u8 length bin. */
	void readBins(ByteBuffer b) {
		// Skips the speed bin, which is not kept.
		b.get();
		lengthBin = u8(b);
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.RAW_VEHICLE;
	}

	public int getVehLaneNumber() {
		return lane;
	}

	/**
	 * The vehicle at fromDate (the calendar) plus its offset, in metric units. A record with bins
	 * gets its length bin plus 1 as class.
	 */
	public Vehicle toVehicle(GregorianCalendar fromDate, UBFFileData.Setup setup) {
		Vehicle v = new Vehicle(fromDate.getTimeInMillis() + offset, lane);
		boolean imperial = setup.header.imperialUnits;
		// Both systems store tenths, hence the division by 10: 1000 gives 100.0 kph, while 550 in
		// imperial gives 55 mph times RawFmtUtils.KPH_PER_MPH.
		v.setSpeed(imperial ? speed * RawFmtUtils.KPH_PER_MPH / 10 : speed / 10.0);
		// A metric length is in cm, so 450 gives 4.5 m; an imperial length is in tenths of a foot,
		// converted with RawFmtUtils.METRES_PER_FOOT.
		v.setLength(imperial ? length * RawFmtUtils.METRES_PER_FOOT / 10 : length / 100.0);
		v.setNumberOfAxles(axles);
		// Bin 0 becomes class 1; records without bins keep -1 and get no class.
		if (lengthBin >= 0) v.setVehicleClass(lengthBin + 1);
		return v;
	}

	@Override
	public String toString() {
		return "lane " + lane + " at +" + offset + " ms, speed " + speed + ", length " + length + ", axles " + axles + ", length bin " + lengthBin;
	}
}
