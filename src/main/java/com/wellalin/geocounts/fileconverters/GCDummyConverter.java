/*
 * Passes GeoCounts native text files through: accepts text containing lines that start with "FV "
 * and "SC ", reloads it with the body, builds hourly tallies from vehicles when the file has none,
 * and rewrites it under a normalized file name.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class GCDummyConverter extends AbstractTrafficFileConverter {
    @Override
    public GenericCountFileFormat getGenericFormat(File f) {
        return GenericCountFileFormat.text;
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        boolean FV_Exists = false;
        boolean SC_Exists = false;
        for (String line: lines) {
            if (line.startsWith("FV ")) FV_Exists = true;
            if (line.startsWith("SC ")) SC_Exists = true;
        }
        // Both prefixes are required, anywhere and in any order; the trailing space keeps longer
        // tags from matching.
        return FV_Exists && SC_Exists;
    }

    @Override
    public String doConvert(File rawFile, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
        decoder.options.setAddBody(true);
        RawTrafficData result = new RawTrafficData();
        decoder.load(rawFile, result);
        // Tallies are rebuilt only when the file has vehicles but no tallies, so existing tallies
        // are kept.
        if (result.numberOfTallies() == 0 && result.numberOfObservations() > 0) {
            new RebuildHourlyTalliesFromVehicles().operate(result);
        }
        RawTrafficDataFilename fileName = new RawTrafficDataFilename();
        boolean couldParse = false;
        try {
             couldParse = fileName.fromString(rawFile.getName());
        } catch (Exception ex) { }
        // When the input name can't be parsed, or parsing throws, the output falls back to station
        // "GCUNKNOWN" dated by the station start time.
        if (!couldParse) {
            fileName.setStationID("GCUNKNOWN");
            fileName.setStartDate(RawFmtUtils.newGregorianCalendar(result.header.S.SR.getStartTime()));
        }
        File outFile = new File(dirToWriteData, fileName.toString());
        RawTrafficDataFileTXTEncoder.writeData(outFile, result);
        return outFile.getName();
    }
}
