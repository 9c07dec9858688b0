/*
 * Converts a spreadsheet-based traffic file by splitting it into several output files and bundling
 * them into one zip. Recognition of the input is left to the splitter's canInterpret on the raw
 * bytes.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;

import gov.ladotd.traffic.LaDOTDVDSSplitter;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class LaDOTDVDSConverter extends AbstractTrafficFileConverter
{
    @Override
    public GenericCountFileFormat getGenericFormat(File f)
    {
        return GenericCountFileFormat.excel;
    }


    @Override
    public boolean canConvert(String fileName, byte[] data)
    {
        LaDOTDVDSSplitter decoder = new LaDOTDVDSSplitter();
        return decoder.canInterpret(data);
    }


    @Override
    protected String doConvert(File rawTrafficDataFile, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception
    {
        LaDOTDVDSSplitter splitter = new LaDOTDVDSSplitter();
        List<File> files = splitter.splitFiles(rawTrafficDataFile, dirToWriteData, null);
        // The zip is named after the input plus .zip, so counts.xlsx becomes counts.xlsx.zip in
        // the output folder; only its name, not the full path, is returned.
        File outputZip = new File(dirToWriteData, rawTrafficDataFile.getName() + ".zip");
        zip(files, outputZip, true);
        return outputZip.getName();
    }
}
