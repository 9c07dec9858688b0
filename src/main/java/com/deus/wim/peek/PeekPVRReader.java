/*
 * Reads a whole PVR file into memory and parses its header. It then cuts the bytes after the
 * header into vehicle records, each as long as its own axle count requires. The records, the
 * channel IDs and this reader go into a PeekFilePVR, which is passed through withChannels.
 */
package com.deus.wim.peek;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads PEEK PVR (per vehicle record) files: a TDP daily data file header with no studies, whose
 * record count is the number of vehicles, then the vehicle records (see PeekFile.toVehicles).
 */
public class PeekPVRReader extends PEEKBinaryReader {

    /**
     * physicalChannelIDs gives the channel ID of each lane (from 0); with null the lanes are
     * numbered as the converter chooses and vehicles keep their lane numbers.
     */
    public PeekFilePVR loadPVRFile(File input, int[] physicalChannelIDs) throws Exception {
        byte[] data = Files.readAllBytes(input.toPath());
        PeekFilePVR result = new PeekFilePVR();
        result.header = new TDPDailyDataFileHeader(data);
        applySettings(result.header, config);
        // The records start right after the study definitions, whatever number of studies the
        // header declares.
        int at = TDPDailyDataFileHeader.getLength(result.header.getNumberOfStudies());
        for (int i = 0; i < result.header.numberOfRecords; i++) {
            // The axle count sits at offset 14 of each record. If that byte lies past the end, the
            // length of a record with no axles is used, so the check below still reports the
            // truncated record.
            int length = PeekFile.vehicleRecordLength(at + 14 < data.length ? data[at + 14] & 0xFF : 0);
            if (data.length - at < length)
                throw new IllegalArgumentException("File ends inside vehicle record " + (i + 1) + " of " + result.header.numberOfRecords);
            byte[] rec = new byte[length];
            // Each record is copied out, so a later change to data does not touch the stored
            // records.
            System.arraycopy(data, at, rec, 0, length);
            result.vehicles.add(rec);
            at += length;
        }
        result.physicalChannelIDs = physicalChannelIDs;
        result.prnReaderForBin = this;
        // physicalChannelIDs and prnReaderForBin are set before this call, so withChannels sees
        // them.
        withChannels(result, false);
        return result;
    }
}
