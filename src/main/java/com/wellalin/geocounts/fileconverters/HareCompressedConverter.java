/*
 * Extends HareConverter to recognise compressed Hare JSON files by their names alone, and keeps
 * the inherited directory conversion. A name qualifies when, ignoring case, it ends in .json.gz,
 * .json.bz2 or .json.zip and TirtlConverter.Filenaming can parse its info part.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.tirtl.TirtlReader2;

import geocounts.GenericCountFileFormat;

import java.io.File;

public class HareCompressedConverter extends HareConverter {

    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.binary;
    }

    @Override
    public boolean canConvert(String fileName, byte[] data) {
        String fnLowerCase = fileName.toLowerCase();

        // The name is lowercased first, so "A.JSON.GZ" matches in the same way as "a.json.gz".
        TirtlReader2.COMPRESSED cmpr = getCOMPRESSED(fnLowerCase);
        if (cmpr != null) {
            try {

                // The name must also parse through Filenaming; a parse that throws turns a
                // matching suffix into a rejection.
                TirtlConverter.Filenaming filenaming = TirtlConverter.Filenaming.get(fileName);
                filenaming.convertInfoData(fileName);
                return true;

            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /*
     * Returns the compression of a .json.gz, .json.bz2 or .json.zip file name, or null
     */
    private TirtlReader2.COMPRESSED getCOMPRESSED(String fnLowerCase) {
        // Each suffix is built from the enum constant's name; for example, "site.json.gz" matches
        // gz.
        if (fnLowerCase.endsWith(".json." + TirtlReader2.COMPRESSED.gz.name())) {
            return TirtlReader2.COMPRESSED.gz;
        }
        if (fnLowerCase.endsWith(".json." + TirtlReader2.COMPRESSED.bz2.name())) {
            return TirtlReader2.COMPRESSED.bz2;
        }
        if (fnLowerCase.endsWith(".json." + TirtlReader2.COMPRESSED.zip.name())) {
            return TirtlReader2.COMPRESSED.zip;
        }
        return null;

    }

}
