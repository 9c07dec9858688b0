/*
 * Adds the reader that loaded the file, which PeekPVRReader.loadPVRFile sets.
 */
package com.deus.wim.peek;

/**
 * A PEEK PVR file as read: a header and vehicle records, and the reader that turns it into
 * GEOCOUNTS data the way a BIN file is.
 */
public class PeekFilePVR extends PeekFile {
    public PEEKBinaryReader prnReaderForBin;
}
