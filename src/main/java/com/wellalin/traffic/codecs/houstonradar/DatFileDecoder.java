/*
 * Parses an Armadillo log packet by packet. load checks each packet's sync byte and length, reads
 * the rest into one reused buffer and wraps it as little-endian. readHeader reads the shared
 * fields and leaves the position at byte 11, where load reads the tally or platoon fields. Results
 * collect in an ArmadilloDatFile, and each vehicle keeps its platoon for its time and temperature.
 * The stream opened by load stays in a field until close, which callers must call after load, even
 * when load throws.
 */
package com.wellalin.traffic.codecs.houstonradar;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Armadillo .dat log: a run of packets, each laid out as
 * <pre>
 * 0      0xAA
 * 1      packet length in bytes, counting every byte from the 0xAA on
 * 2      type: 'T' tally, 'V' vehicle platoon; other types are skipped
 * 3..4   record ID
 * 5..8   time, seconds since 1970 on the device's wall clock
 * 9..10  temperature, signed tenths of a degree C
 * </pre>
 * A tally packet goes on with the battery voltage (2 bytes, hundredths of a volt). A platoon packet
 * goes on with a vehicle count and that many 5-byte vehicles: milliseconds after the packet time
 * (2 bytes), speed in km/h (1 byte) and length in tenths of a foot (2 bytes). Numbers are unsigned
 * and little-endian unless said otherwise.
 */
public class DatFileDecoder implements Closeable {
	private static final int SYNC = 0xAA, HEADER_BYTES = 11;

	private DataInputStream in;

	public ArmadilloDatFile load(File file) throws IOException {
		in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		ArmadilloDatFile result = new ArmadilloDatFile();
		// The length byte is at most 255, so any packet fits. Bytes 0 and 1 are never copied in,
		// since readHeader starts at byte 3.
		byte[] packet = new byte[256];
		long offset = 0;
		int sync;
		while ((sync = in.read()) >= 0) {
			int len = in.read();
			// A length of -1, when the stream ends right after a sync byte, also fails here;
			// offset names the byte where the bad packet began.
			if (sync != SYNC || len < HEADER_BYTES) throw new IOException("No packet at byte " + offset + " of " + file.getName());
			in.readFully(packet, 2, len - 2);
			// The view's limit is len, so a platoon whose count claims more vehicles than its
			// bytes hold throws BufferUnderflowException.
			ByteBuffer bb = ByteBuffer.wrap(packet, 0, len).order(ByteOrder.LITTLE_ENDIAN);
			char type = (char) packet[2];
			// Packets of any other type are still read whole, and they advance the offset.
			if (type == 'T') {
				DatFileTally tally = new DatFileTally();
				tally.readHeader(bb);
				tally.hundredthsVolt = bb.getShort() & 0xFFFF;
				result.tallies.add(tally);
			} else if (type == 'V') {
				DatFileVehiclePlatoon platoon = new DatFileVehiclePlatoon();
				platoon.readHeader(bb);
				// Vehicles start at byte 12, five bytes each, so a count of 3 needs a len of at
				// least 27.
				int count = bb.get() & 0xFF;
				for (int i = 0; i < count; i++) {
					DatFileVeh veh = new DatFileVeh(platoon);
					veh.offsetMsecs = bb.getShort() & 0xFFFF;
					veh.speedKph = bb.get() & 0xFF;
					veh.length = bb.getShort() & 0xFFFF;
					platoon.vehicles.add(veh);
				}
				result.vehicles.add(platoon);
			}
			offset += len;
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		if (in != null) in.close();
	}

	public static class ArmadilloDatFile {
		public final List<DatFileTally> tallies = new ArrayList<DatFileTally>();
		public final List<DatFileVehiclePlatoon> vehicles = new ArrayList<DatFileVehiclePlatoon>();

		/** The earliest tally or vehicle time, or 0 for an empty file. */
		public long getFirstTime() {
			// Platoons count only through their vehicles' times, so a platoon with no vehicles
			// adds nothing.
			long first = Long.MAX_VALUE;
			for (DatFileTally t : tallies) first = Math.min(first, t.getTime());
			for (DatFileVehiclePlatoon p : vehicles)
				for (DatFileVeh v : p.vehicles) first = Math.min(first, v.getTime());
			return first == Long.MAX_VALUE ? 0 : first;
		}

		/** The latest tally or vehicle time, or 0 for an empty file. */
		public long getLastTime() {
			long last = 0;
			for (DatFileTally t : tallies) last = Math.max(last, t.getTime());
			for (DatFileVehiclePlatoon p : vehicles)
				for (DatFileVeh v : p.vehicles) last = Math.max(last, v.getTime());
			return last;
		}
	}

	/** The fields every packet starts with. */
	public static class DatFilePacket {
		public int ID;
		private long seconds;
		private int tenthsC;

		void readHeader(ByteBuffer bb) {
			bb.position(3);
			ID = bb.getShort() & 0xFFFF;
			seconds = bb.getInt() & 0xFFFFFFFFL;
			// Kept signed: 0xFFFF reads as -1, i.e. -0.1 °C, and 225 reads as 22.5 °C.
			tenthsC = bb.getShort();
		}

		public long getTime() {
			return seconds * 1000L;
		}

		public double getDegreesC() {
			return tenthsC / 10.0;
		}
	}

	public static class DatFileTally extends DatFilePacket {
		private int hundredthsVolt;

		public double getVolts() {
			return hundredthsVolt / 100.0;
		}
	}

	public static class DatFileVehiclePlatoon extends DatFilePacket {
		private final List<DatFileVeh> vehicles = new ArrayList<DatFileVeh>();

		public List<DatFileVeh> getVehicles() {
			return vehicles;
		}
	}

	public static class DatFileVeh {
		private final DatFileVehiclePlatoon platoon;
		private int offsetMsecs;
		public int speedKph;
		/** tenths of a foot */
		public int length;

		private DatFileVeh(DatFileVehiclePlatoon platoon) {
			this.platoon = platoon;
		}

		public long getTime() {
			// The offset is unsigned, up to 65535 ms: a platoon at 1000 s with offset 250 gives
			// 1,000,250 ms.
			return platoon.getTime() + offsetMsecs;
		}

		public double getDegreesC() {
			return platoon.getDegreesC();
		}

		/** A vehicle the radar could not measure is logged with a zero speed or length. */
		public boolean OK() {
			return speedKph != 0 && length > 0;
		}
	}
}
