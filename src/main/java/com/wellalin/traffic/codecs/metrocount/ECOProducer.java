/*
 * Reads the fixed 91-byte header at the start of an EC file into ReadableData, which toHeader maps
 * onto a RawTrafficDataHeader. Numbers are taken at fixed offsets through a little-endian
 * ByteBuffer. Text fields are cut straight out of the raw bytes. Nothing after the header is read.
 */
package com.wellalin.traffic.codecs.metrocount;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.StationLabelElementField;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the header of Metrocount EC0, EC1 and EC2 data files. The header is little-endian, its text
 * ASCII padded with zero bytes:
 *
 * <pre>
 * offset size
 *    0    3  signature "EC0", "EC1" or "EC2"
 *    3    1  format version
 *    4    4  start of the survey, seconds since 1970-01-01 00:00 local time
 *    8    4  end of the survey, likewise
 *   12    1  number of lanes (up to 8)
 *   13    8  direction of each lane: compass code 1 (N) to 8 (NW) clockwise, 0 unknown
 *   21   12  site ID
 *   33   12  serial number of the counter
 *   45   40  description of the site
 *   85    4  number of records after the header (not read)
 *   89    2  firmware version x 100
 * </pre>
 */
public class ECOProducer {
    /**
     * The last field, the firmware version, ends at 89 + 2 = 91.
     */
    public static final int HEADER_LENGTH = 91;

    /** The header's values as read. */
    public static class ReadableData {
        public String siteID, serialNumber, description;
        public long startTime, endTime;
        public int[] laneDirections;
        public double firmwareVersion;

        /** The header as a GEOCOUNTS header: station, serial, range, description, firmware and one channel per lane from 1. */
        public RawTrafficDataHeader toHeader() {
            RawTrafficDataHeader result = new RawTrafficDataHeader();
            // The site ID is set even when it is null; serial and description are added only when
            // present.
            result.S.SI.set(siteID);
            if (serialNumber != null)
                result.S.SN.add(serialNumber);
            result.S.SR.set(startTime, endTime);
            if (description != null)
                result.S.SL.addStationLabel(StationLabelElementField.description, description);
            // A zero firmware field reads as 0 and is left out.
            if (firmwareVersion > 0)
                result.S.SE.addStationRec(EquipmentStationElementField.counterversion, firmwareVersion);
            // Lane 0 becomes channel 1; each direction code is passed on as read, 0 included.
            for (int lane = 0; lane < laneDirections.length; lane++) {
                ChannelData ch = result.S.addChannel(lane + 1);
                ch.setToDir(laneDirections[lane]);
            }
            return result;
        }
    }

    /** Reads the header; a file too short for it, or without an EC signature, throws. */
    public static ReadableData loadHeader(File input) throws Exception {
        byte[] data = new byte[HEADER_LENGTH];
        try (DataInputStream in = new DataInputStream(new FileInputStream(input))) {
            // readFully throws EOFException when fewer than 91 bytes are available; the catch
            // turns that into the message below.
            in.readFully(data);
        } catch (java.io.EOFException e) {
            throw new IllegalArgumentException("File is shorter than the " + HEADER_LENGTH + " bytes of an EC header");
        }
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ReadableData result = new ReadableData();
        // ISO-8859-1 maps each byte to one char, so text offsets match byte offsets.
        String signature = new String(data, 0, 3, StandardCharsets.ISO_8859_1);
        if (!signature.matches("EC[012]"))
            throw new IllegalArgumentException("Not a Metrocount EC file: it starts with " + signature);
        // The mask reads the four bytes as unsigned, so values over 2^31 stay positive; e.g. 10000
        // seconds gives 10,000,000 ms.
        result.startTime = (bb.getInt(4) & 0xFFFFFFFFL) * 1000;
        result.endTime = (bb.getInt(8) & 0xFFFFFFFFL) * 1000;
        // The count is capped at the 8 direction bytes that come before the site ID at offset 21;
        // a count byte of 10 gives 8 lanes.
        result.laneDirections = new int[Math.min(data[12] & 0xFF, 8)];
        for (int lane = 0; lane < result.laneDirections.length; lane++)
            result.laneDirections[lane] = data[13 + lane] & 0xFF;
        result.siteID = text(data, 21, 12);
        result.serialNumber = text(data, 33, 12);
        result.description = text(data, 45, 40);
        // E.g. a stored value of 150 reads as 1.5.
        result.firmwareVersion = (bb.getShort(89) & 0xFFFF) / 100.0;
        return result;
    }

    private static String text(byte[] data, int offset, int length) {
        // Zero padding becomes spaces and is trimmed away; a field holding only padding and spaces
        // gives null, which toHeader tests for.
        String s = new String(data, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
        return s.isEmpty() ? null : s;
    }
}
