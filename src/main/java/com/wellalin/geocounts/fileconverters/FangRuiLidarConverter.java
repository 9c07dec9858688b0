/*
 * Converts a file read by ImageFilenameCSVDecoder into one GeoCounts text file. doConvert sets the
 * GK and producer, sorts the observations, takes the station start and stop from them, and names
 * the output with station ID 1 and the first observation's date.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.fangrui.ImageFilenameCSVDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.function.Predicate;

public class FangRuiLidarConverter extends AbstractTrafficFileConverter {
    @Override
    public GenericCountFileFormat getGenericFormat(File f) {
        return GenericCountFileFormat.binary;
    }

    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        ImageFilenameCSVDecoder decoder = new ImageFilenameCSVDecoder();
        RawTrafficData rtd = decoder.load(input);
        setGKandProducer(rtd);
        // Sorting must come before the start/stop step and the naming below, so that element 0 is
        // the earliest observation.
        rtd.sortObservations();
        rtd.setStationStartStopFromObservations();
        RawTrafficDataFilename fn = new RawTrafficDataFilename();
        // Every output from this converter carries station ID 1.
        fn.setStationID(1L);
        GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(rtd.getFirstAndLastObservation()[0].getTime());
        fn.setStartDate(gc);
        File result = new File(dirToWriteData, fn.toString());
        RawTrafficDataFileTXTEncoder.writeData(result, rtd);
        return result.getName();
    }
}
