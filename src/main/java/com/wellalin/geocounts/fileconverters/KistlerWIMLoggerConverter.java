/*
 * Converts a WIM logger export, either JSON or a text layout, into the shared per-vehicle data set
 * and writes it out. canConvert recognises the text layout by two fixed header lines. doConvert
 * picks a decoder by file extension and takes the start time and station ID from the first decoded
 * vehicle. It then declares the vehicle and axle fields, registers each lane seen as a channel,
 * adds all vehicles and sorts them by time before writing.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.kistler.FullCrossingRecord;
import com.wellalin.traffic.codecs.kistler.KistlerJSONDataDecoder;
import com.wellalin.traffic.codecs.kistler.KistlerWIMDecoder;
import com.wellalin.traffic.codecs.kistler.KistlerWIMLoggerDataFile;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import geocounts.traffic.formats.operators.SortByTime;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

public class KistlerWIMLoggerConverter extends AbstractTrafficFileConverter
{
    @Override
    public GenericCountFileFormat getGenericFormat(File f)
    {
        return GenericCountFileFormat.delimited;
    }


    @Override
    public boolean canConvert(String fileName, List<String> lines)
    {
        if (lines.size() > 6 && lines.get(0).contains("Time of Download") && lines.get(6).contains("VehicleID"))
        {
            return true;
        }
        return false;
    }


    @Override
    public String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception
    {
        final boolean addTallies = false;
        KistlerWIMLoggerDataFile inputData = null;
        // The extension check is case-sensitive, so any name not ending in json, such as a .txt
        // export, goes to the text decoder.
        if (input.getName().endsWith("json"))
        {
            KistlerJSONDataDecoder decoder = new KistlerJSONDataDecoder();
            inputData = decoder.load(input, true);
        }
        else
        {
            KistlerWIMDecoder decoder = new KistlerWIMDecoder();
            inputData = decoder.load(input, true);
        }
        // The first vehicle supplies the file's start time and ID, so the decoded list must hold
        // at least one record.
        FullCrossingRecord firstVehicle = inputData.vehicles.get(0);
        WellalinPRNData gcData = super.createWellalinPRNData(input.getName(), firstVehicle.getTime(), firstVehicle.MetrologicalID, null);
        gcData.header.VV.addField(VehicleFieldsEnum.vehicleid);
        gcData.header.VV.addField(VehicleFieldsEnum.speed);
        gcData.header.VV.addField(VehicleFieldsEnum.length);
        gcData.header.VA.addField(AxleFieldsEnum.amass);
        gcData.header.VA.addField(AxleFieldsEnum.aspace);

        if (addTallies)
        {
            gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        }

        // A set collapses repeated lane numbers, so lanes 1, 2, 1 register channels 1 and 2 once
        // each, before any vehicle is added.
        HashSet<Integer> channels = new HashSet<>();
        for (FullCrossingRecord fcr : inputData.vehicles)
        {
            channels.add(fcr.LaneNo);
        }
        for (Integer ch : channels)
        {
            gcData.header.S.addChannel(ch);
        }

        for (FullCrossingRecord fcr : inputData.vehicles)
        {
            gcData.addVehicle(fcr.toVehicle());
        }

        // Vehicles are appended in decoded order, so this sort puts them in time order before
        // writing.
        new SortByTime(3).operate(gcData);

        if (addTallies)
        {
            new RebuildHourlyTalliesFromVehicles().operate(gcData);
        }
        String fileName = super.writeGCData(gcData, firstVehicle.MetrologicalID, dirToWriteData);
        File outputFile = new File(dirToWriteData, fileName);
        // Returns the full path of the written file.
        return outputFile.getAbsolutePath();
    }
}
