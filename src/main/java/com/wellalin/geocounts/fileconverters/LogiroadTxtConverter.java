/*
 * Turns a text tally file into the shared tally format, counting only cars and lorries. doConvert
 * decodes the file, and createGeocountsData feeds each class listed in the file to a
 * LogiroadClassRelationships. That object records the classes in file order and maps the supported
 * ones to the motorized tally field. setTMD then uses the mapping to place each row of class
 * counts, and the decoded station ID names the output.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.logiroad.LogiroadClassificationSystem;
import com.wellalin.traffic.codecs.logiroad.LogiroadTextDecoder;
import com.wellalin.traffic.codecs.logiroad.LogiroadTxtFileData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

/**
 * Restrictions:
 * Tallies are recorded against the cartruck classification system; only Car and Lorry counts are kept.
 * No length classification
 * No axle weigh recording
 */
public class LogiroadTxtConverter extends AbstractTrafficFileConverter
{

    public LogiroadTxtConverter()
    {
    }


    @Override
    public GenericCountFileFormat getGenericFormat(File f)
    {
        return GenericCountFileFormat.text;
    }


    @Override
    public boolean canConvert(String fileName, List<String> lines)
    {
        // Only the first line is checked; it must begin with the vehicle-category label, trailing
        // space included.
        if (lines.get(0).startsWith("Vehicle category : "))
        {
            return true;
        }
        return false;
    }


    @Override
    public String doConvert(File input, File outputToDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception
    {
        LogiroadTextDecoder decoder = new LogiroadTextDecoder();
        LogiroadTxtFileData data = decoder.loadFile(input);
        WellalinPRNData gcData = createGeocountsData(input.getName(), data);
        return super.writeGCData(gcData, data.getStationID(), outputToDir);
    }


    private WellalinPRNData createGeocountsData(String fileName, LogiroadTxtFileData logiroad) throws Exception
    {
        LogiroadClassRelationships class_relationships = new LogiroadClassRelationships();
        // Classes are added in the order the file lists them, which is the order of the count
        // columns that addClassData later indexes.
        for (LogiroadClassificationSystem o : logiroad.getClasses())
        {
            class_relationships.add(o);
        }
        // The start time comes from the file's date; no station ID or extra value is passed here.
        WellalinPRNData data = super.createWellalinPRNData(fileName, logiroad.getDate(), null, null);
        super.setTMD(data, logiroad.tmd, class_relationships);
        return data;
    }


    /**
     * Holds two views of the file's classes: classesInOrder keeps every class, supported or not,
     * so positions match count columns, while ns_matchups holds only classes that have a tally
     * field.
     */
    private class LogiroadClassRelationships implements ClassificationRelationships
    {
        private final HashMap<LogiroadClassificationSystem, TrafficMonitoringTallyFieldNamespace> ns_matchups = new HashMap<>();

        private final List<LogiroadClassificationSystem> classesInOrder = new ArrayList<LogiroadClassificationSystem>();


        private LogiroadClassRelationships()
        {
        }


        private void add(LogiroadClassificationSystem lr)
        {
            TrafficMonitoringTallyFieldNamespace tallyNamespace = toTallyFieldNamespace(lr);
            if (tallyNamespace != null)
            {
                ns_matchups.put(lr, tallyNamespace);
            }
            // Unsupported classes are still appended so that later indexes stay aligned with the
            // count columns.
            classesInOrder.add(lr);
        }


        /**
         * Car and Lorry both map to motorized, so both counts go into one field; any other class
         * yields null and is dropped.
         */
        private TrafficMonitoringTallyFieldNamespace toTallyFieldNamespace(LogiroadClassificationSystem lr)
        {
            switch (lr)
            {
                case Car:
                {
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                }
                case Lorry:
                {
                    return TrafficMonitoringTallyFieldNamespace.motorized;
                }
                default:
                {
                    return null;
                }
            }
        }


        // ***************************************************************
        // ************** ClassificationRelationships ********************
        // ***************************************************************
        @Override
        public boolean setTC(TallyRecordsDef def)
        {
            // Tallies are always labelled with the car/truck classification system, whatever
            // classes the file lists.
            WKClassificationSystemName._cartruck.set(def);
            return true;
        }


        @Override
        public List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields()
        {
            // Several classes share the motorized field, so duplicates are removed; with Car and
            // Lorry present the list holds motorized once.
            ArrayList<TrafficMonitoringTallyFieldNamespace> result = new ArrayList<TrafficMonitoringTallyFieldNamespace>();
            for (TrafficMonitoringTallyFieldNamespace ns : ns_matchups.values())
            {
                if (!result.contains(ns))
                {
                    result.add(ns);
                }
            }
            return result;
        }


        @Override
        public void addClassData(int[] classCounts, VehicleTallyRec result, UnitsUsed FU) throws Exception
        {
            // Example: classes [Car, Bus, Lorry] with counts [10, 3, 2] pass 10 and 2 to motorized
            // and skip Bus; a fourth count would find no class at index 3, throw
            // IndexOutOfBoundsException and be ignored.
            for (int i = 0; i < classCounts.length; i++)
            {
                try
                {
                    TrafficMonitoringTallyFieldNamespace tallyNS = ns_matchups.get(classesInOrder.get(i));
                    if (tallyNS != null)
                    {
                        tallyNS.add(classCounts[i], result);
                    }
                }
                catch (IndexOutOfBoundsException unsupported)
                {
                    //ignore if the classCount[i] is not supported by the relationship defined above.
                }
            }
        }


        @Override
        public void addCrossingData(int[] cw, int[] acw, VehicleTallyRec result, UnitsUsed FU) throws Exception
        {
        }
        // ***************************************************************
        // ************** /ClassificationRelationships *******************
        // ***************************************************************
    }
}
