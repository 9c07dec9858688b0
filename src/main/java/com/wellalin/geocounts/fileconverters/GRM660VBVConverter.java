/*
 * Converts files that GR660PVRDecoder recognises into the raw traffic data text format. Both the
 * data and the output file name come from the decoder's load result.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.goldenriver.GR660PVRDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class GRM660VBVConverter extends AbstractTrafficFileConverter {

    public GRM660VBVConverter() {
    }

    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.text;
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        // Two lines are needed because the decoder's check reads the first line and the second
        // line.
        if (lines.size() < 2) {
            return false;
        }

        if (GR660PVRDecoder.canConvert(fileName, lines.get(0), lines.get(1)))// BEGIN, FORMAT
        {
            return true;
        }
        return false;
    }

    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        GR660PVRDecoder decoder = new GR660PVRDecoder();
        // load returns the decoded data together with the file name it is written under.
        RawTrafficDataPlusFilename d = decoder.load(input);

        File file = new File(dirToWriteData, d.fileName.toString());
        RawTrafficDataFileTXTEncoder.writeData(file, d.data);
        return file.getName();
    }

}
