/*
 * Adapts GeoCounts raw file converters to the TrafficFileAggregator decoder interface. The
 * constructor registers the decoder info and a 'D' switch listing the
 * TrafficCountConverterRegistry keys. isRecognized detects a converter and caches it in a field,
 * and aggregate reuses that cached converter, detecting one itself only when none is cached.
 * Detection creates the factory by class name, tries the configured key first, and then scans
 * every format key the factory offers.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.processor.TrafficFileAggregator;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterFactory;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.SimpleContinuePredicate;

import java.io.File;

public class GCConverterDecoder extends TrafficFileAggregator {
    /**
     * Shared between isRecognized and aggregate; each isRecognized call overwrites it, so
     * aggregate uses whichever converter was found last.
     */
    private GeoCountsRawFileConverter converter;

    public GCConverterDecoder() {
        super.getInfo().key = "gcconverter";
        super.getInfo().description = "GEOCOUNTS Native Converter";
        super.getInfo().setVendor(EquipmentVendor.Wellalin);
        super.getInfo().setFormatAsBinary();
        super.getInfo().canExtractTabularMetaData = false;
        super.getInfo().setChannel(1,32);
        // The default is null, so an unset switch leads to auto-detection.
        DecoderConfigurationSwitch converterKey = DecoderConfigurationSwitch.createAsEnumerated('D',
                TrafficCountConverterRegistry.values(),
                (TrafficCountConverterRegistry) null );
        converterKey.heading = "GC Converter Key";
        converterKey.description = "Key of the converter to use.  If blank will attempt to auto detect";
        getInfo().addDecoderSwitch(converterKey);
    }

    @Override
    public int isRecognized(File file) {
        try {
            converter = getConverter(file);
            // Returns 1 when a converter is found, and 0 when none is found or detection throws.
            return converter == null ? 0 : 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    private GeoCountsRawFileConverter getConverter(File unboundFile) throws Exception {
        GeoCountsRawFileConverterFactory factory = (GeoCountsRawFileConverterFactory)
            Class.forName("com.wellalin.geocounts.fileconverters.TrafficServerFileConverterFactory").newInstance();
        // A converter must pass both the lowercased file-name check and the content check; if the
        // configured key fails either, the scan below still runs, but exceptions on this path
        // propagate.
        String configKey = dcd.getEnumeratedSwitch('D', null);
        if (configKey != null) {
            GeoCountsRawFileConverter converter = factory.newConverter(configKey);
            GenericCountFileFormat fmt = converter.getGenericFormat(unboundFile);
            if (fmt.mightMatch(unboundFile.getName().toLowerCase() )) {
                if (converter.canConvert(unboundFile)) {
                    return converter;
                }
            }
        }
        for (String formatKey : factory.getFormatKeys()) {
            try {
                GeoCountsRawFileConverter converter = factory.newConverter(formatKey);
                GenericCountFileFormat fmt = converter.getGenericFormat(unboundFile);
                if (fmt.mightMatch(unboundFile.getName().toLowerCase())) {
                    if (converter.canConvert(unboundFile)) {
                        return converter;
                    }
                }
            } catch (Exception ex) {
                // A key whose converter fails to build or check is skipped, so one broken
                // converter does not stop the scan.
                continue;
            }
        }
        return null;
    }

    @Override
    public String getStationId(File file) throws Exception {
        return null;
    }

    @Override
    public long getDate(File file) throws Exception {
        return 0;
    }

    @Override
    public int aggregate(TrafficMonitoringStation station, File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
        // Falls back to detection when isRecognized found nothing or was not called.
        if (converter == null) converter = getConverter(rawTrafficDataFile);
        GeoCountsRawFileConverterOptions gcOptions = converter.createOptions();
        gcOptions.setDecoderConfig(dcd.getConfigurationData());
        String fileName =  converter.convert(rawTrafficDataFile, destinationFolder, gcOptions, new SimpleContinuePredicate());
        // A null file name from the converter counts as 0 files produced.
        return fileName != null ? 1 : 0;
    }

    @Override
    protected void configSet(DecoderConfigurationData data) throws Exception {

    }
}
