/*
 * Converts Miovision CSV study exports into traffic data. canConvert accepts a file when its first
 * line contains "Study Name" and its fourth line contains "Site Code". doConvert loads the file
 * with MiovisionCSVDecoder, and createGeocountsData then picks one of three outputs. When tmd
 * counts exist, they are mapped through MiovisionClassRelationships into PRN tallies. When channel
 * blocks exist instead, those blocks are returned with their header filled in. When neither
 * exists, a bare PRN record is returned. The inner class ties each class position in the count
 * arrays to a motorized, peds or bike tally namespace.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.miovision.MiovisionCSVClassificationEnum;
import com.wellalin.traffic.codecs.miovision.MiovisionCSVDecoder;
import com.wellalin.traffic.codecs.miovision.MiovisionCSVFileData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

public class MiovisionCSVConverter extends AbstractTrafficFileConverter {

    @Override
    public GenericCountFileFormat getGenericFormat(File f) {
        return GenericCountFileFormat.text;
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        if (lines.get(0).contains("Study Name") && lines.get(3).contains("Site Code"))
            return true;
        return false;
    }

    @Override
    public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        MiovisionCSVFileData data = load(input);

        RawTrafficData gcData = createGeocountsData(input.getName(), data);
        return super.writeGCData(gcData, data.header.getStationID(), outputToDir);
    }

    public MiovisionCSVFileData load(File input) throws Exception {
        MiovisionCSVDecoder decoder = new MiovisionCSVDecoder();
        return decoder.loadFile(input);
    }


    /**
     * classesInOrder keeps every added class in order, including classes with no namespace, so
     * that index i of a count array matches the i-th class; ns_matchups holds only the classes
     * that have a namespace.
     */
    public class MiovisionClassRelationships implements ClassificationRelationships {
        private final HashMap<MiovisionCSVClassificationEnum, TrafficMonitoringTallyFieldNamespace> ns_matchups = new HashMap<>();
        private final List<MiovisionCSVClassificationEnum> classesInOrder = new ArrayList<>();

        /**
         * Other and unmatched classes still take a position in classesInOrder, which keeps later
         * indices aligned, but they get no map entry, so their counts are dropped.
         */
        private void add(MiovisionCSVClassificationEnum mio) {
            TrafficMonitoringTallyFieldNamespace tallyNamespace = toTallyFieldNamespace(mio);
            if (tallyNamespace != null) {
                ns_matchups.put(mio, tallyNamespace);
            }
            classesInOrder.add(mio);
        }

        /**
         * Eight vehicle classes fold into motorized, Ped maps to peds, Bike maps to bike, and
         * everything else returns null.
         */
        private TrafficMonitoringTallyFieldNamespace toTallyFieldNamespace(MiovisionCSVClassificationEnum mio) {
            switch (mio) {
                case Motorcycles:
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                case Car:
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                case Bus:
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                case Light:
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                case Medium:
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                case Heavy:
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                case Truck:
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                case Tram:
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                case Ped:
                    return TrafficMonitoringTallyFieldNamespace.peds;
                case Bike:
                    return TrafficMonitoringTallyFieldNamespace.bike;
                case Other:
                    return null;
                default:
                    return null;
            }
        }

        @Override
        public boolean setTC(TallyRecordsDef def) {
            // The classification is sized to every added class, including those whose counts are
            // dropped.
            def.TC.setAll("mioclasses", classesInOrder.size(), 0);
            return true;
        }

        @Override
        public List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields() {
            ArrayList<TrafficMonitoringTallyFieldNamespace> result = new ArrayList<>();
            for (TrafficMonitoringTallyFieldNamespace ns : ns_matchups.values())
                if (!result.contains(ns))
                    result.add(ns);
            return result;
        }

        @Override
        public void addClassData(int[] classCounts, VehicleTallyRec result, UnitsUsed units) throws Exception {
            // For example, with classes [Car, Ped, Other] and counts [5, 2, 1], 5 goes to
            // motorized and 2 to peds, and 1 is dropped. Counts past the end of classesInOrder
            // raise IndexOutOfBoundsException, which is caught, so those extra entries are
            // ignored.
            for (int i = 0; i < classCounts.length; i++) {
                try {
                    TrafficMonitoringTallyFieldNamespace tallyNS = ns_matchups.get(classesInOrder.get(i));
                    if (tallyNS != null)
                        tallyNS.add(classCounts[i], result);
                } catch (IndexOutOfBoundsException e) {

                }
            }
        }

        @Override
        public void addCrossingData(int[] cw, int[] acw, VehicleTallyRec result, UnitsUsed FU) throws Exception {
            // Both direction arrays are added into the same record, so their totals combine per
            // namespace; for example, cw Car 3 and acw Car 4 give motorized 7.
            for (int i = 0; i < cw.length; i++) {
                try {
                    TrafficMonitoringTallyFieldNamespace tallyNS = ns_matchups.get(classesInOrder.get(i));
                    if (tallyNS != null)
                        tallyNS.add(cw[i], result);
                } catch (IndexOutOfBoundsException e) {

                }
            }
            for (int i = 0; i < acw.length; i++) {
                try {
                    TrafficMonitoringTallyFieldNamespace tallyNS = ns_matchups.get(classesInOrder.get(i));
                    if (tallyNS != null)
                        tallyNS.add(acw[i], result);
                } catch (IndexOutOfBoundsException e) {

                }
            }
        }
    }

    /**
     * tmd takes precedence over channelBlocks whenever both are present.
     */
    private RawTrafficData createGeocountsData(String fileName, MiovisionCSVFileData mioFile) throws Exception {
        if (mioFile.tmd != null) {
            WellalinPRNData data = super.createWellalinPRNData(fileName, mioFile.header.getStartDateTime(), null, null);
            MiovisionClassRelationships class_relationships = new MiovisionClassRelationships();
            // This order sets the positions that addClassData and addCrossingData use to index the
            // tmd count arrays.
            for (MiovisionCSVClassificationEnum o : mioFile.getTMDClasses())
                class_relationships.add(o);
            super.setTMD(data, mioFile.tmd, class_relationships);
            return data;

        } else if (mioFile.channelBlocks != null) {
            // The decoded channel blocks are returned as they are after their header is stamped:
            // producer version, source file name, study name as the description, and start time.
            mioFile.channelBlocks.header.F.FV.producerVersion = "TS 176900";
            mioFile.channelBlocks.header.F.FV.addSource(fileName);
            mioFile.channelBlocks.header.S.SL.addStationLabel(StationLabelElementField.description, mioFile.header.getStudyName());
            mioFile.channelBlocks.header.S.SR.setStartTime(mioFile.header.getStartDateTime());
            VehicleTallyRec vtr = mioFile.channelBlocks.getLastTally();
            // The end time is set only when a last tally exists, so data with no tallies has no
            // end time.
            if (vtr != null)
                mioFile.channelBlocks.header.S.SR.setEndTime(vtr.getTimeActualEnd());
            return mioFile.channelBlocks;
        }

        // Without tmd or channel blocks, the result has only the basic header built from the file
        // name and start time.
        return super.createWellalinPRNData(fileName, mioFile.header.getStartDateTime(), null, null);
    }
}
