/*
 * Holds what a PEEK reader produced, namely the header, the counts of each interval and the raw
 * vehicle records, and decodes the records into Vehicle objects. A reader fills header and
 * vehicles first, because toVehicles takes the start time and units from the header. When
 * physicalChannelIDs is set, it must have an entry for every lane a record names.
 * vehicleRecordLength lets a reader split the bytes after the header into records using only the
 * axle count at offset 14.
 */
package com.deus.wim.peek;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A PEEK file as read: its header, the counts of each interval and the raw vehicle records.
 */
public class PeekFile {
    public TDPDailyDataFileHeader header;
    /** The channel ID of each lane (from 0), or null to number the lanes as the converter chooses. */
    public int[] physicalChannelIDs;
    /** counts[interval][lane][value]: each lane's values of all studies, in the header's order. */
    public int[][][] counts = new int[0][][];
    /** The vehicle records, as they are in a PVR file (see toVehicles). */
    public final List<byte[]> vehicles = new ArrayList<byte[]>();

    /**
     * Decodes the vehicle records. Each is little-endian:
     *
     * <pre>
     * offset size
     *    0    4  vehicle number
     *    4    4  time after the file's start, in hundredths of a second
     *    8    1  lane, from 1
     *    9    1  class
     *   10    2  speed x 10
     *   12    2  length x 100
     *   14    1  number of axles n
     *   15    1  status: 0 when the counter found no fault
     *   16   2n  axle masses / 10, front first
     * 16+2n 2(n-1) axle spacings x 100, each to the axle before
     * </pre>
     *
     * Speeds, lengths and masses are in the header's units. A vehicle's channel is its lane's
     * physical channel ID, or the lane number when there are none.
     */
    public List<Vehicle> toVehicles() {
        // Each factor is 1 for a metric file, so metric values pass through unchanged.
        double kph = header.kphPerSpeedUnit(), m = header.imperialUnits ? RawFmtUtils.METRES_PER_FOOT : 1, kg = header.imperialUnits ? RawFmtUtils.KG_PER_POUND : 1;
        List<Vehicle> result = new ArrayList<Vehicle>();
        for (byte[] rec : vehicles) {
            ByteBuffer bb = ByteBuffer.wrap(rec).order(ByteOrder.LITTLE_ENDIAN);
            int lane = rec[8] & 0xFF;
            // The masks read the fields as unsigned, so large values never turn negative.
            // Hundredths of a second times 10 gives milliseconds: 360000 becomes 3,600,000 ms, one
            // hour after the start.
            long time = header.getStartDateTime() + (bb.getInt(4) & 0xFFFFFFFFL) * 10;
            // Lanes count from 1, so lane - 1 indexes the array. A lane beyond the array's length
            // throws ArrayIndexOutOfBoundsException.
            Vehicle v = new Vehicle(time, physicalChannelIDs != null ? physicalChannelIDs[lane - 1] : lane);
            v.setVehicleID(bb.getInt(0) & 0xFFFFFFFFL);
            v.setVehicleClass(rec[9] & 0xFF);
            // A raw 805 is 80.5 in the file's speed unit, then converted to kph.
            v.setSpeed((bb.getShort(10) & 0xFFFF) / 10.0 * kph);
            v.setLength((bb.getShort(12) & 0xFFFF) / 100.0 * m);
            int axles = rec[14] & 0xFF;
            v.setNumberOfAxles(axles);
            v.setQc(rec[15] & 0xFF);
            for (int a = 0; a < axles; a++) {
                // The first axle has no axle before it, so its spacing is 0. Spacings start after
                // the n masses, at 16 + 2n. With 3 axles the masses are at 16, 18 and 20, and the
                // spacings of axles 2 and 3 are at 22 and 24.
                double spacing = a == 0 ? 0 : (bb.getShort(16 + 2 * axles + 2 * (a - 1)) & 0xFFFF) / 100.0 * m;
                v.addAxle(spacing, (bb.getShort(16 + 2 * a) & 0xFFFF) * 10.0 * kg);
            }
            result.add(v);
        }
        return result;
    }

    /** The length of a vehicle record with that many axles. */
    static int vehicleRecordLength(int axles) {
        // Max keeps a record with no axles at 16 bytes instead of 14. With 3 axles the length is
        // 16 + 6 + 4 = 26.
        return 16 + 2 * axles + 2 * Math.max(axles - 1, 0);
    }
}
