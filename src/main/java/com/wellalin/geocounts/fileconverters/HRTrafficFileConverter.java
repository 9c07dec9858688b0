/*
 * Converts a spreadsheet midblock report into a raw traffic data text file. canConvert parses the
 * bytes as a Spreadsheet and asks HRTrafficMidblockReportDecoder whether it can read them.
 * doConvert loads the report, turns it into hourly tally records, and names the output from the
 * station id and date. If that name is taken, it moves to the next file id until it finds a free
 * name.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.hrtraffic.HRTrafficMidblockReportDecoder;
import com.wellalin.traffic.codecs.hrtraffic.HRTrafficNormalTallyData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class HRTrafficFileConverter extends AbstractTrafficFileConverter {

    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.excel;
    }

    @Override
    public boolean canConvert(String fileName, byte[] data) {
        // Any failure while parsing or checking, including bytes that are not a spreadsheet, is
        // treated as "cannot convert".
        try {
            Spreadsheet ss = Spreadsheet.create(data);
            return HRTrafficMidblockReportDecoder.canConvert(ss);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options,
                               Predicate<Object> shouldContinue) throws Exception {

        Spreadsheet ss = Spreadsheet.create(input, true);

        HRTrafficMidblockReportDecoder decoder = new HRTrafficMidblockReportDecoder();
        HRTrafficNormalTallyData wholeFile = null;
        // The decoder is closed even when load throws, and the exception still propagates out of
        // doConvert.
        try {
            wholeFile = decoder.load(ss);
        } finally {
            decoder.close();
        }

        WellalinPRNData prn = convertToPRN(input, wholeFile);

        RawTrafficDataFilename fN = new RawTrafficDataFilename();
        fN.setStationID(wholeFile.header.getStationID());
        fN.setStartDate(RawFmtUtils.newGregorianCalendar(wholeFile.header.getDate()));

        File file = new File(dirToWriteData, fN.toString());

        // Existing files are never overwritten. For example, if the names for the first two file
        // ids already exist, the third id is used.
        while (file.exists()) {
            fN.fileID++;// try the next file id until the name is free
            file = new File(dirToWriteData, fN.toString());
        }

        RawTrafficDataFileTXTEncoder.writeData(file, prn);
        return file.getName();
    }

    private WellalinPRNData convertToPRN(File input, HRTrafficNormalTallyData data) throws Exception {
        // The PRN start time is the data's own start date, not a value taken from the file name.
        WellalinPRNData result = super.createWellalinPRNData(input.getName(), data.getStartDate(), null, null);
        // The header is handed to the tally data before the hourly records are produced from it.
        data.setHeader(result.header);
        List<HourlyTallyRecord> list = new ArrayList<HourlyTallyRecord>();
        data.toHourlyTallyRecords(list);
        result.addHTR(list);

        return result;
    }

}
