/*
 * Reads a directory of Hare JSON data and writes it as one raw traffic data text file. The file is
 * named after the station id and the start time found in the loaded data. The text-based
 * canConvert always returns false, so no text header ever selects this class.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.tirtl.HareJSONReader;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class HareConverter extends AbstractTrafficFileConverter {



    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.text;
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        return false;
    }


    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        HareJSONReader reader = new HareJSONReader();
        // Number plate hashing is on unless the "hashnp" option is set to false.
        reader.setHashNumberPlates(options.getNativeBoolean("hashnp", true));
        // input is the directory to load
        RawTrafficData rtd = reader.loadDir(input);
        // The directory name is recorded as the data source.
        rtd.header.F.FV.addSource(input.getName());

        RawTrafficDataFilename fn=new RawTrafficDataFilename();
        // The station id and start time come from the loaded data rather than from the directory
        // name.
        fn.setStationID(rtd.header.S.SI.getValue()   );
        fn.setStartDate(RawFmtUtils.newGregorianCalendar(  rtd.header.S.SR.getStartTime() ));
        File result = new File(dirToWriteData, fn.toString());

        RawTrafficDataFileTXTEncoder.writeData(result, rtd);
        return result.getName();
    }

}
