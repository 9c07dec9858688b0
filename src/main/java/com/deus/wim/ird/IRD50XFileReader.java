/*
 * Decodes an iSINC 501 or 502 vehicle file into Vehicles in metric units. canRead tests a sample
 * for this reader's format. load reads the whole file and builds the start time from the header.
 * It then walks the records, resynchronising on sync bytes after damage and counting what it
 * skipped or rejected. switchToMetric must be called before load when the controller stored metric
 * values, because each value's conversion is chosen from that flag. The VehicleEventCounter result
 * carries the vehicles, the error counts and the start.
 */
package com.deus.wim.ird;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Reads an iSINC vehicle file, little-endian. The header: u16 format number (501 or 502), then
 * the start on the controller's clock as u16 year, u8 month, day, hour, minute, second. Then one
 * record per vehicle: sync byte 0xA5, u8 length of the rest, u32 milliseconds from the start, u8
 * lane, u32 vehicle number, u16 speed in tenths, u16 length in tenths, u8 class, u8 axles, u16
 * gross weight in tens, u16 wheelbase (first to last axle) in tenths, and in format 502 an s8 air
 * temperature. Speeds are in mph, lengths in feet, weights in pounds and temperatures in degrees
 * F unless switchToMetric says the controller was set to kph, metres, kg and degrees C.
 */
public abstract class IRD50XFileReader {
	/**
	 * The header is 2 format bytes, 2 year bytes and 5 single bytes, 9 in all; the first record's
	 * sync byte follows at index 9.
	 */
	static final int HEADER_BYTES = 9, SYNC = 0xA5;

	private final int format;
	private boolean metric;

	IRD50XFileReader(int format) {
		this.format = format;
	}

	/** True when the sample starts with this reader's format number and a vehicle record. */
	public boolean canRead(byte[] data) {
		if (data.length <= HEADER_BYTES) return false;
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// The format is compared as a signed short, which holds 501 and 502 unchanged.
		return b.getShort(0) == format && (data[HEADER_BYTES] & 0xFF) == SYNC;
	}

	/** The file's values are metric. */
	public void switchToMetric() {
		metric = true;
	}

	/** The vehicles of the file, at their times plus timeOffsetMSec. */
	public VehicleEventCounter load(File file, long timeOffsetMSec) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (b.remaining() < HEADER_BYTES) throw new IOException(file.getName() + " is too short for an iSINC header");
		// load accepts either format whatever this reader's own number; the record size follows
		// the file's format.
		int fileFormat = Short.toUnsignedInt(b.getShort());
		if (fileFormat != 501 && fileFormat != 502) throw new IOException(file.getName() + " is of unknown iSINC format " + fileFormat);
		VehicleEventCounter result = new VehicleEventCounter();
		int year = Short.toUnsignedInt(b.getShort());
		// Java evaluates arguments left to right, so month, day and hour are read in file order.
		// The month is 1-based in the file and 0-based in Calendar. The bytes are signed, which
		// leaves values under 128 unchanged.
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(year, b.get() - 1, b.get(), b.get());
		gc.set(GregorianCalendar.MINUTE, b.get());
		gc.set(GregorianCalendar.SECOND, b.get());
		// The offset shifts the start and, through it, every vehicle time.
		result.start = gc.getTimeInMillis() + timeOffsetMSec;
		// After the sync and length bytes come 4+1+4+2+2+1+1+2+2 = 19 bytes, plus the temperature
		// byte in 502 for 20; the length byte must equal this.
		int recordBytes = fileFormat == 502 ? 20 : 19;
		boolean skipping = false;
		while (b.hasRemaining()) {
			// A record out of step with the sync bytes is skipped a byte at a time until the next
			// sync byte that starts a whole record.
			if ((b.get(b.position()) & 0xFF) != SYNC || b.remaining() < 2 + recordBytes
					|| (b.get(b.position() + 1) & 0xFF) != recordBytes) {
				// numberOfRecoveries counts runs of skipped bytes and bytesSkipped counts the
				// bytes: three stray bytes before a good record add 1 and 3.
				if (!skipping) result.numberOfRecoveries++;
				skipping = true;
				result.bytesSkipped++;
				b.get();
				continue;
			}
			skipping = false;
			// Passes over the sync and length bytes.
			b.position(b.position() + 2);
			Vehicle v = new Vehicle(result.start + Integer.toUnsignedLong(b.getInt()), Byte.toUnsignedInt(b.get()));
			v.setVehicleID(Integer.toUnsignedLong(b.getInt()));
			int speed = Short.toUnsignedInt(b.getShort()), length = Short.toUnsignedInt(b.getShort());
			// Speed is in tenths: 550 gives 55.0, taken as km/h when metric and otherwise as 55.0
			// mph converted to km/h.
			v.setSpeed(metric ? speed / 10.0 : speed * RawFmtUtils.KPH_PER_MPH / 10);
			v.setLength(metric ? length / 10.0 : length * RawFmtUtils.METRES_PER_FOOT / 10);
			v.setVehicleClass(Byte.toUnsignedInt(b.get()));
			v.setNumberOfAxles(Byte.toUnsignedInt(b.get()));
			int weight = Short.toUnsignedInt(b.getShort()), wheelbase = Short.toUnsignedInt(b.getShort());
			// Weight is in tens: 1234 gives 12340 kg when metric, and otherwise 12340 lb converted
			// to kg.
			v.setGrossWeightKg(metric ? weight * 10 : weight * RawFmtUtils.KG_PER_POUND * 10);
			v.setWheelbase(metric ? wheelbase / 10.0 : wheelbase * RawFmtUtils.METRES_PER_FOOT / 10);
			if (fileFormat == 502) {
				// get() is signed, so the s8 temperature keeps its sign: 41 F gives 5 C.
				int t = b.get();
				v.setTemperatureAir(metric ? t : (t - 32) / 1.8);
			}
			// Two axles at least are needed to measure a vehicle; a record with fewer is a
			// logic error of the controller and is left out.
			if (v.getNumberOfAxles() < 2) {
				// The whole record is already consumed, so leaving it out keeps the reader in
				// step. The first such vehicle's time is kept, because the counter is 0 only then.
				if (result.errorsInCreatingVehicle++ == 0) result.timeOfFirstErrorInCreatingVehicle = v.getTime();
				continue;
			}
			result.vehicles.add(v);
		}
		return result;
	}

	/** What a file held: its vehicles and how much of it could not be read. */
	public static class VehicleEventCounter {
		public final Vehicles vehicles = new Vehicles();
		public int numberOfRecoveries;
		public long bytesSkipped;
		public int errorsInCreatingVehicle;
		public long timeOfFirstErrorInCreatingVehicle;
		/**
		 * The header start plus the load offset; it is also the base of all vehicle times.
		 */
		private long start;

		/** The file's start, offset like the vehicles. */
		public GregorianCalendar createDateTimeElements() {
			return RawFmtUtils.newGregorianCalendar(start);
		}
	}

	public static class Vehicles extends ArrayList<Vehicle> {
		public Vehicle getVehicle(int i) {
			return get(i);
		}
	}
}
