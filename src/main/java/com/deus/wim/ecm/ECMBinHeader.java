/*
 * Parses and holds the fixed header at the start of a MEM file. ECMBinReader calls read on a
 * little-endian buffer at position 0, which leaves the buffer at the first vehicle record.
 * recordCount then limits how many records it reads, and the lane configuration maps active lanes
 * to channels.
 */
package com.deus.wim.ecm;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.stream.IntStream;

/**
 * The 18 byte header of an ECM MEM file (little-endian):
 * <pre>
 * 0   "MEM" and a u8 format version
 * 4   u8 number of lanes, u8 active lane mask (bit 0 is lane 1)
 * 6   u32 first and u32 last vehicle time, seconds since 1970 UTC
 * 14  u32 number of records
 * </pre>
 */
public class ECMBinHeader {
	static final int SIZE = 18;

	final ECMLaneConfiguration laneConfiguration;
	private int activeLaneMask;
	private long firstVehicleTime, lastVehicleTime;
	int recordCount;

	public ECMBinHeader(ECMLaneConfiguration laneConfiguration) {
		this.laneConfiguration = laneConfiguration;
	}

	void read(ByteBuffer bb) throws IOException {
		// The byte order is the caller's; read does not set it. A buffer shorter than 18 bytes
		// fails before any byte is read, because the length test comes first.
		if (bb.remaining() < SIZE || bb.get() != 'M' || bb.get() != 'E' || bb.get() != 'M') throw new IOException("Not an ECM MEM file");
		// The format version and the lane count are read past and not kept.
		bb.get();
		bb.get();
		activeLaneMask = bb.get() & 0xFF;
		// Masking reads the u32 as unsigned before the seconds are scaled to milliseconds, so
		// values with the top bit set stay positive.
		firstVehicleTime = (bb.getInt() & 0xFFFFFFFFL) * 1000L;
		lastVehicleTime = (bb.getInt() & 0xFFFFFFFFL) * 1000L;
		recordCount = bb.getInt();
	}

	public long getFirstVehicleTime() { return firstVehicleTime; }
	public long getLastVehicleTime() { return lastVehicleTime; }

	/** Channels of the lanes set in the active lane mask. */
	public int[] getActiveLanes() {
		// 1 << l - 1 means 1 << (l - 1), because shift binds more loosely than minus. Mask 0x05
		// gives lanes 1 and 3, which are channels 1 and 3 under DO_NOTHING.
		return IntStream.rangeClosed(1, 8).filter(l -> (activeLaneMask & 1 << l - 1) != 0).map(laneConfiguration::toChannel).toArray();
	}
}
