/*
 * Handles binary count files with ec0, ec1 or ec2 extensions by reading only their header and
 * writing it out as a data set with no vehicle records. convertHeader can also be called on its
 * own to get just the header.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.metrocount.ECOProducer;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;

import java.io.File;
import java.util.function.Predicate;

/**
 * Converts Metrocount EC0, EC1 and EC2 files; only the header data is written out.
 */
public class MetrocountEC0VehicleConverter extends AbstractTrafficFileConverter
{
    public MetrocountEC0VehicleConverter()
    {
    }


    @Override
    public GenericCountFileFormat getGenericFormat(File f)
    {
        return GenericCountFileFormat.binary;
    }


    @Override
    public boolean canConvert(String fileName, byte[] data)
    {
        // Matching is by extension only and ignores case, so COUNT.EC1 is accepted; the byte
        // contents are not inspected.
        fileName = fileName.toLowerCase();
        if (!fileName.endsWith("ec0") && !fileName.endsWith("ec1") && !fileName.endsWith("ec2"))
        {
            return false;
        }
        return true;
    }


    @Override
    public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception
    {
        RawTrafficDataHeader header = convertHeader(input);
        RawTrafficData gcData = new RawTrafficData(header);
        // The producer version is set to a fixed label rather than taken from the input file.
        gcData.header.F.FV.producerVersion = "Traffic Server 176900";

        // The station ID read from the header names the output.
        return this.writeGCData(gcData, gcData.header.S.SI.getValue(), outputToDir);
    }


    @Override
    public RawTrafficDataHeader convertHeader(File input) throws Exception
    {
        ECOProducer.ReadableData header = ECOProducer.loadHeader(input);
        return header.toHeader();
    }
}
