/*
 * Reuses MikrosXTXConverter's conversion and changes only detection: a file is accepted by its
 * .MXL name, in any case, without looking at its lines.
 */
package com.wellalin.geocounts.fileconverters;

import java.util.List;

/**
 * Converts Mikros MXL files, which the Mikros XTX reader reads, as the XTX converter does.
 */
public class MikrosMXLConverter extends MikrosXTXConverter {

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        return fileName.toUpperCase().endsWith(".MXL");
    }
}
