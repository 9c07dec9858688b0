/*
 * Reports a text format, but canConvert returns false for every input, so this class never claims
 * a file.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GenericCountFileFormat;

import java.io.File;
import java.util.List;

public class FHWANMTConverter {
    protected GenericCountFileFormat getGenericFormat(File f) {
        return GenericCountFileFormat.text;
    }

    public boolean canConvert(String fileName, List<String> lines) {
        return false;
    }
}
