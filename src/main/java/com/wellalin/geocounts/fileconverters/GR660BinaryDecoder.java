/*
 * Converts Marksman 660 binary count files into GeoCounts raw traffic data. canConvert screens on
 * the file name and first byte, and doConvert loads the file with the CLS binary reader. It then
 * seeds a WellalinPRNData from the header's start time, fills it in toRawTrafficData, and writes
 * it under the site ID.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.goldenriver.Marksman660_BinaryReader;
import com.deus.wim.goldenriver.Marksman660_CLSBinaryReader;
import com.deus.wim.goldenriver.Marksman660_Filename;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.WimnetTally;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.function.Predicate;

public class GR660BinaryDecoder extends AbstractTrafficFileConverter {
    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.binary;
    }

    @Override
    public boolean canConvert(String fileName, byte[] data) {
        // The lowercased name is checked with no dot, so any name ending in "txt" is rejected.
        if (fileName.toLowerCase().endsWith("txt")) return false;
        try {
            // Empty data throws here and is caught below, returning false.
            if (data[0] == (byte)'*') return false;
            Marksman660_Filename grcFN = new Marksman660_Filename(fileName);
            if (!grcFN.matches()) return false;
            return grcFN.getI() == Marksman660_Filename.I_or_A.I;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        Marksman660_CLSBinaryReader reader = new Marksman660_CLSBinaryReader();
        Marksman660_BinaryReader.Marksman660Data data = reader.load(input, true);
        WellalinPRNData rtd = super.createWellalinPRNData(input.getName(), data.header.getFrom(), null, null);
        toRawTrafficData(data, rtd);
        return super.writeGCData(rtd, data.header.getSiteID(), dirToWriteData);
    }

    void toRawTrafficData(Marksman660_BinaryReader.Marksman660Data data, WellalinPRNData result) throws Exception {
        result.header.S.SI.set( data.header.getSiteID() );
        result.header.S.SL.addStationLabel(StationLabelElementField.pathname, data.header.getSiteName());
        // Tallies are hourly, motorized totals using the _eur6 classification scheme.
        WKClassificationSystemName._eur6.set(result.header.T);
        result.header.T.TD = TallyDurationEnum.hr;
        result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        // Channels are numbered from 0, matching the header's channel index, and only their "to"
        // direction is set.
        for (int ch = 0; ch < data.header.numChannels(); ch++) {
            ChannelData channelData = result.header.S.addChannel(ch);
            channelData.to1.setDir(data.header.channels[ch].getDir() );
        }
        for (WimnetTally tly: data.tlys) {
            VehicleTallyRec tally = WellalinPRNData.convertTally(tly, null, result.header);
            result.addTally(tally);
        }
        // Station start and stop come from the converted tallies.
        result.setStationStartStopFromTallies(true);
    }
}
