/*
 * Converts PEEK PRN text daily files into Wellalin PRN data. canConvert recognises the file by its
 * layout, and TDPDailyDataFileFormat reads it. The record is then built by the same static
 * PEEKBINConverter.createGeocountsFile used for .bin files, so both formats share their mapping.
 * After that, one channel can be dropped through the removechannels option before writing.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.peek.PeekFile;
import com.deus.wim.peek.TDPDailyDataFileFormat;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.operators.RemoveChannel;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class PEEKPRNConverter extends AbstractTrafficFileConverter {

    @Override
    public GenericCountFileFormat getGenericFormat(File f) {
        return GenericCountFileFormat.text;
    }


    @Override
    public boolean canConvert(String fileName, List<String> lines) {

        // A file matches when it has more than 9 lines, its third line starts with an apostrophe,
        // and its first line is longer than 70 characters with a space at index 12. Its fourth
        // line must also have a non-space at index 4 and a space at index 5.
        if (lines.size() > 9
                && lines.get(2).startsWith("'") //TODO - improve signature.
                && lines.get(0).length() > 70
                && lines.get(0).charAt(12) == ' '
                && lines.get(3).charAt(4) != ' '
                && lines.get(3).charAt(5) == ' '
                )
            return true;
        return false;
    }

    @Override
    public GeoCountsRawFileConverterOptions createOptions() {
        // stripLastPeriodIfNoData stays at its inherited default here, unlike the .bin converter.
        PEEKBINConverter.PeekPRNOptions result = new PEEKBINConverter.PeekPRNOptions();
        return result;
    }

    @Override
    public String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions opts, Predicate<Object> shouldContinue) throws Exception {
        PEEKBINConverter.PeekPRNOptions options = (PEEKBINConverter.PeekPRNOptions) opts;
        TDPDailyDataFileFormat reader = new TDPDailyDataFileFormat();
        String decoderconfig = options.getDecoderConfig();
        if (decoderconfig != null) {
            reader.setConfig(decoderconfig);
        }
        PeekFile data = reader.loadPeekFile(input, options.addLocationChannels);
        WellalinPRNData gcData = PEEKBINConverter.createGeocountsFile(input.getName(), reader, data, options.metricOrUSCustomary, options.channelsStartAt_0_OR_1, options.stripLastPeriodIfNoData);

        // Channel removal runs on the fully built data; the default of -1 skips it.
        int removechannels = options.getRemoveChannels();
        if (removechannels > -1) {
            RemoveChannel rc = new RemoveChannel(removechannels);
            rc.operate(gcData);
        }
        return super.writeGCData(gcData, reader.getStationId(input), dirToWriteData);
    }
}
