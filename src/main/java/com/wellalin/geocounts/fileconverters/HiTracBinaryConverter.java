/*
 * Converts HiTrac .tdcz files, which are recognised by their extension alone. doConvert first
 * parses the site from the file name and then loads the vehicle records. createGeocountsFile
 * builds a WellalinPRNData from those records, and the data is written under the site name. The
 * header gets a vehicle id field and, when the first vehicle has one, an air temperature field. It
 * also gets weight, length and axle-spacing fields and two classification systems, then the
 * channels and observations are added and hourly tallies are rebuilt.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.hitrac.HiTracBinDecoder;
import com.deus.wim.hitrac.HiTracBinFileData;
import com.deus.wim.hitrac.HiTracBinInfFileReader;
import com.deus.wim.hitrac.HiTracVehicleRecord;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.classification.VCRule;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.ObservationClassifier;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/*
 * Converts HiTrac .tdcz files.
 */

public class HiTracBinaryConverter extends AbstractTrafficFileConverter {


    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.binary;
    }

    @Override
    public boolean canConvert(String fileName, byte[] data) {

        // Only the name is checked, ignoring case; the bytes are not examined.
        return fileName.toLowerCase().endsWith(".tdcz");
    }

    @Override
    public String doConvert(File input,File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {

        // The site names the output. If parsing the name throws, conversion stops before loading.
        String site = HiTracBinInfFileReader.parseFileName(input);
        HiTracBinDecoder reader = new HiTracBinDecoder();
        HiTracBinFileData fileData = reader.loadInf(input);

        List<Integer> classes = new ArrayList<>();
        for (HiTracVehicleRecord record : fileData.vehicles) {
        }

        // A null classifier leaves each observation's class as convertVehicle set it.
        WellalinPRNData gcData = createGeocountsFile(input.getName(), fileData.vehicles, classes, null);
        return writeGCData(gcData, site, outputToDir);
    }

    /**
     * Builds the PRN data in a fixed order: header fields first, then channels, then one
     * observation per vehicle, then hourly tallies. Tallies come last because they are rebuilt
     * from the observations already added. When vc is given, it chooses each observation's class.
     */
    protected WellalinPRNData createGeocountsFile(String fileName, List<? extends TrafficFileDecoder.VehicleRecordBuilder> vehicles, List<Integer> channels, ObservationClassifier vc) throws Exception {
        WellalinPRNData data = super.createWellalinPRNData(fileName, 0, null, null);
        data.header.VV.addField(VehicleFieldsEnum.vehicleid);

        // Only the first vehicle is checked for temperature; an empty list adds no temperature
        // field.
        if (vehicles.size() > 0) {
            Vehicle firstVehicle = vehicles.get(0).toVehicle();
            if (WellalinPRNData.hasTemperature(firstVehicle)) {
                data.header.VV.addField(VehicleFieldsEnum.tempair);
            }
        }

        // The flags and classifiers must be set before operate, which applies them to the header.
        SetVehicleFieldsForTwoDetectors operation = new SetVehicleFieldsForTwoDetectors();
        operation.hasWeight =true;
        operation.hasLength =true;
        operation.hasAxleSpacings =true;
        operation.addClassifier(WKClassificationSystemName._austroads94);
        operation.addClassifier(WKClassificationSystemName._10kph);
        operation.operate(data);

        for (Integer channel : channels) {
            data.header.S.addChannel(channel);
        }

        for (TrafficFileDecoder.VehicleRecordBuilder tsveh : vehicles) {
            // The QC value of each observation is taken from the vehicle's vendor status.
            VehicleRec obs = WellalinPRNData.convertVehicle(tsveh.toVehicle(), true, false, WellalinPRNData.SetQCFromEnum.vendorstatus);

            if (vc != null) {
                // The class id of the matched rule replaces the observation's class value before
                // the observation is added.
                VCRule rule = vc.apply(obs);
                obs.setTCValue(rule.vehClassID());
            }

            data.addObservation(obs);
        }

        // Runs after every observation is added so the hourly tallies cover all vehicles.
        new RebuildHourlyTalliesFromVehicles().operate(data);
        return data;

    }

}
