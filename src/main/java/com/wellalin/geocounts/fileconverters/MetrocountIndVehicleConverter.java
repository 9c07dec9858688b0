/*
 * Reads a Metrocount vehicle listing line by line into a RawTrafficData and writes it through the
 * base class. The station ID starts as the file name without its extension, and a Site: line
 * replaces it with the bracketed text. Vehicle lines are parsed only after the exact header line
 * has been seen. Each becomes a VehicleRec on its lane's channel, and a line that fails to parse
 * ends the conversion through throwConvertException.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

/**
 * Converts Metrocount individual vehicle text listings: a "Site:" line naming the site in
 * brackets, the header line, then one vehicle a line in fixed columns: DS (0-1), vehicle number
 * in hex (3-10), date (12-21), time (23-34), direction (37), lane (39-40), class (42-43), axles
 * (45-46), speed in kph (47-53) and wheelbase in metres (54-60).
 */
public class MetrocountIndVehicleConverter extends AbstractTrafficFileConverter
{
    static final String HEADERLINE = "DS Veh  Num YYYY-MM-DD hh:mm:ss.sss Dr Ln Cl Ax  Speed  Wbase";


    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile)
    {
        return GenericCountFileFormat.text;
    }


    @Override
    public boolean canConvert(String fileName, List<String> lines)
    {
        // The header line must match exactly, spacing included.
        return lines.contains(HEADERLINE);
    }


    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception
    {
        RawTrafficData rtd = new RawTrafficData();
        setGKandProducer(rtd);
        rtd.header.F.FV.addSourceFile(input);
        // Declares the vehicle fields this listing carries: id, class, axles, speed and wheelbase.
        for (VehicleFieldsEnum field : new VehicleFieldsEnum[] { VehicleFieldsEnum.vehicleid, VehicleFieldsEnum.vclass, VehicleFieldsEnum.naxles, VehicleFieldsEnum.speed, VehicleFieldsEnum.wbase })
        {
            rtd.header.VV.addField(field);
        }
        // Strips the last extension: "SITE01.txt" gives "SITE01", and a name without a dot stays
        // as it is.
        String stationID = input.getName().replaceFirst("\\.[^.]*$", "");
        boolean listing = false;
        for (String line : Files.readAllLines(input.toPath(), StandardCharsets.ISO_8859_1))
        {
            // The search for ']' starts at the '['. With no '[', pos1 is -1 and the line is not
            // taken as a site line.
            int pos1 = line.indexOf('['), pos2 = line.indexOf(']', pos1);
            if (line.startsWith("Site:") && pos1 > -1 && pos2 > -1)
            {
                stationID = line.substring(pos1 + 1, pos2);
            }
            else if (line.equals(HEADERLINE))
            {
                // Lines before the header, such as titles and the Site: line, are never parsed as
                // vehicles.
                listing = true;
            }
            else if (listing && line.trim().length() > 0)
            {
                try
                {
                    VehicleRec obs = parse(rtd, line);
                    // The lane becomes the channel and is registered on the header.
                    rtd.header.S.addChannel(obs.getChannel());
                    rtd.addObservation(obs);
                }
                catch (Exception e)
                {
                    super.throwConvertException("Vehicle line could not be read (" + e + ")", line);
                }
            }
        }
        // A file without vehicle lines fails here instead of writing an empty result.
        if (rtd.numberOfObservations() == 0)
        {
            super.throwNoDataFound(input);
        }
        // The station's start and stop are set from the observations just added.
        rtd.setStationStartStopFromObservations();
        return super.writeGCData(rtd, stationID, dirToWriteData);
    }


    private static VehicleRec parse(RawTrafficData rtd, String line) throws Exception
    {
        // Columns 12 to 34 hold the 23 characters of "YYYY-MM-DD hh:mm:ss.sss". A line shorter
        // than 61 characters throws here or below, and doConvert turns that into a convert
        // exception.
        long time = RawFmtUtils.parseUniversalDateTime23(line.substring(12, 35));
        // The lane in columns 39 and 40 is the channel number.
        VehicleRec result = rtd.header.VV.create(Integer.parseInt(line.substring(39, 41).trim()), time);
        // The vehicle number is eight hex digits, so "0000001A" gives 26.
        result.id = Long.parseLong(line.substring(3, 11), 16);
        result.otherClassifications.vclassType[0] = Integer.parseInt(line.substring(42, 44).trim());
        result.naxles = Integer.parseInt(line.substring(45, 47).trim());
        // Trimming drops the padding around each number within its column.
        result.speedKph = Double.parseDouble(line.substring(47, 54).trim());
        result.wheelbaseMeters = Double.parseDouble(line.substring(54, 61).trim());
        return result;
    }
}
