/*
 * Converts a text file of sequential per-vehicle records into a WellalinPRNData and writes it out.
 * The first line must start with "DateTime" and contain "AdviceCode". The header is set up with
 * tally fields, one channel, length, speed and qc vehicle fields, and two classification systems
 * before vehicles are added. Hourly tallies are then rebuilt from those vehicles.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.mhcorbin.HDMSequentialDataDecoder;
import com.wellalin.traffic.codecs.mhcorbin.HDMSequentialDataRec;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class HDMSequentialConverter extends AbstractTrafficFileConverter {

    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.text;
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {

        // Only the first line is examined; the rest of the file is not checked here.
        if (lines.get(0).startsWith("DateTime") && lines.get(0).contains("AdviceCode"))
        {
            return true;
        }

        return false;
    }

    @Override
    public String doConvert(File input,   File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {

        HDMSequentialDataDecoder decoder = new HDMSequentialDataDecoder();
        List<HDMSequentialDataRec> recs = decoder.load(input);

        // The start date is taken from the first record, so an empty record list makes get(0)
        // throw and ends the conversion.
        long startDate = recs.get(0).getTime();

        WellalinPRNData gcData = super.createWellalinPRNData(input.getName(), startDate, null, null);

        gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);

        // Every vehicle is recorded under the single channel 1.
        gcData.header.S.addChannel(1);

        gcData.header.VV.addField(VehicleFieldsEnum.length);
        gcData.header.VV.addField(VehicleFieldsEnum.speed);
        gcData.header.VV.addField(VehicleFieldsEnum.qc);

        // Both classification systems are set on the tally header before any vehicle is added.
        WKClassificationSystemName._5mph.set(gcData.header.T);
        WKClassificationSystemName._us_tpf_5_192.set(gcData.header.T);

        for (HDMSequentialDataRec rec : recs) {
            gcData.addVehicle(rec.toVehicle());
        }

        // Runs after the loop so the hourly tallies are derived from the complete vehicle list.
        new RebuildHourlyTalliesFromVehicles().operate(gcData);

        // The fixed label MHCORBINUNKNOWN is passed in place of a site read from the file.
        return super.writeGCData(gcData, "MHCORBINUNKNOWN", outputToDir);
    }

}
