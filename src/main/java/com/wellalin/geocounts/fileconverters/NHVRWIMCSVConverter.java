/*
 * Recognises NHVR WIM CSV files by matching the first line against NHVRWIMCSVConverterVariantEnum.
 * The whole file then goes to NHVRWIMDBDecoder.splitAxleFile, which writes its own output files
 * and can stop early through shouldContinue. doConvert returns the canonical directory of the
 * first file written.
 */
package com.wellalin.geocounts.fileconverters;

import com.vaultagemedia.apputils.CopyUtils;
import com.wellalin.traffic.codecs.nhvr.NHVRWIMCSVConverterVariantEnum;
import com.wellalin.traffic.codecs.nhvr.NHVRWIMDBDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class NHVRWIMCSVConverter extends AbstractTrafficFileConverter {

    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.delimited;
    }

    @Override
    public boolean canConvert(String fileName, List<String> data) {
        return NHVRWIMCSVConverterVariantEnum.get(data.get(0)) != null;
    }

    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        // The variant is the one whose header the file's first line is, as canConvert matched it.
        NHVRWIMCSVConverterVariantEnum variant = NHVRWIMCSVConverterVariantEnum.get(CopyUtils.loadStrings(input, 1).get(0));
        List<File> result = NHVRWIMDBDecoder.splitAxleFile(input, null, true, variant, shouldContinue);
        // If the split produces no files, null is returned instead of a directory path.
        if (result.size() == 0)
            return null;
        return result.get(0).getParentFile().getCanonicalPath();
    }
}
