/*
 * Converts a text file with .ssc in its name into PRN data: ConfigDataFile loads the file and
 * fills the header, and its station ID names the output.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.wavetronix.ConfigDataFile;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class WavetronixSSCTextConverter extends AbstractTrafficFileConverter {


    @Override
    public GenericCountFileFormat getGenericFormat(File f) {
        return GenericCountFileFormat.text;
    }

    public WavetronixSSCTextConverter() {

    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        // Needs .ssc in the name in any letter case, at least ten lines, and a first line starting
        // with fileversion= in any case.
        if (!fileName.toLowerCase().contains(".ssc")) {
            return false;
        }
        if (lines.size() < 10) {
            return false;
        }
        String line1 = lines.get(0);
        if (line1.toLowerCase().startsWith("fileversion=")) {
            return true;
        }
        return false;
    }

    public String doConvert(File input,File dirToWriteData,GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        ConfigDataFile configFile = new ConfigDataFile();
        configFile.load(input);
        // No tallies are added here; the header is filled from the loaded file next.
        WellalinPRNData gcData = super.createWellalinPRNData(input.getName(), 0L,null,null);
        configFile.setHeader(gcData.header);
        return super.writeGCData(gcData, configFile.station.ID, dirToWriteData);
    }




}
