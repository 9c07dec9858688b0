/*
 * Converts a Mikros XTX file into Wellalin PRN traffic data. MikrosXTXFileReader loads the file,
 * and createGeocountsFile then sets up the vehicle fields and channels and adds every vehicle
 * record. The hourly tallies are rebuilt from those vehicles before writeGCData writes the result.
 * canConvert matches only on the ".XTX" extension, in any letter case. If removeAusCars is called
 * before conversion, it sets class IDs that are stripped from the finished data; if it is not
 * called, no classes are removed.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.mikros.MikrosXTXFileReader;
import com.deus.wim.mikros.MikrosXTXSummaryRecord;
import com.deus.wim.mikros.MikrosXTXVehicleRecord;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.ObservationClassifier;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class MikrosXTXConverter extends AbstractTrafficFileConverter {

    /**
     * Must be called before doConvert to have any effect. It replaces any earlier list, and
     * createGeocountsFile passes these IDs to removeClasses once the vehicles and hourly tallies
     * are built.
     */
    public void removeAusCars() {
        removeClassIDs = new int[]{1, 2, 14};
    }

    @Override
    public GenericCountFileFormat getGenericFormat(File f) {
        return GenericCountFileFormat.text;
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        return fileName.toUpperCase().endsWith(".XTX");
    }

    @Override
    public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        MikrosXTXFileReader.MikrosXTXData data = MikrosXTXFileReader.load(input, true);

        // A file with no vehicle records goes to throwNoDataFound instead of being written; the
        // null return after it is reached only if that call returns normally.
        if (data.vehicles.size() > 0) {
            WellalinPRNData gcData = createGeocountsFile(input.getName(), data);
            return writeGCData(gcData, data.getClientID(), outputToDir);
        } else {
            super.throwNoDataFound(input);
            return null;
        }
    }

    /**
     * Sums the per-class totals from the summary records and counts the individual vehicles by
     * their class code, then prints one line per class index 0 to 19 as "index tallyTotal
     * vehicleCount". Class codes index directly into these 20-slot arrays.
     */
    private void testClassCounts(MikrosXTXFileReader.MikrosXTXData result) throws Exception {
        int[] classesFromTallies = new int[20];
        for (MikrosXTXSummaryRecord rec : result.summaries) {
            int[] vc = rec.getVehicleClasses(false);
            for (int i = 0; i < vc.length; i++) {
                classesFromTallies[i] += vc[i];
            }
        }

        int[] classesFromVehicles = new int[20];
        for (MikrosXTXVehicleRecord rec : result.vehicles) {
            classesFromVehicles[rec.vehClassCode]++;
        }

        ObservationClassifier classifier = (ObservationClassifier) Class.forName(WKClassificationSystemName._austroads94.getRuleClassname()).newInstance();
        for (int i = 0; i < classesFromTallies.length; i++)
            System.out.println(i + " " + classesFromTallies[i] + " " + classesFromVehicles[i]);
    }

    /**
     * Null by default, which makes createGeocountsFile skip class removal.
     */
    private int[] removeClassIDs;

    private WellalinPRNData createGeocountsFile(String fileName, MikrosXTXFileReader.MikrosXTXData mcData) throws Exception {
        WellalinPRNData data = super.createWellalinPRNData(fileName, mcData.getFirstTime(), null, null);

        // The weight fields follow the header's hasWeights flag, and both classifiers are
        // registered before operate runs on the new data.
        SetVehicleFieldsForTwoDetectors operation = new SetVehicleFieldsForTwoDetectors();
        operation.hasWeight = mcData.header.hasWeights();
        operation.addClassifier(WKClassificationSystemName._10kph);
        operation.addClassifier(WKClassificationSystemName._austroads94);
        operation.operate(data);

        if (mcData.hasTemperature())
            data.header.VV.addField(VehicleFieldsEnum.tempair);

        // Channels are numbered from 1 up to the logical lane count, inclusive; for example, 2
        // lanes give channels 1 and 2.
        for (int logLane = 1; logLane < mcData.header.getLogicalLanes() + 1; logLane++)
            data.header.S.addChannel(logLane);

        for (MikrosXTXVehicleRecord veh : mcData.vehicles) {
            data.addVehicle(veh.toVehicle(true, true));
        }
        // Runs only after every vehicle has been added, so the rebuilt hourly tallies count all of
        // them.
        new RebuildHourlyTalliesFromVehicles().operate(data);

        if (removeClassIDs != null)
            AbstractTrafficFileConverter.removeClasses(data, removeClassIDs);

        return data;
    }
}
