/*
 * Converts FHWA card text files, as parsed by FHWAC7Reader, into GeoCounts raw traffic data files.
 * doConvert loads every record and groups the records by station ID. For each station, toData
 * seeds a WellalinPRNData header from the station's first record, has convert fill it, and writes
 * it to its own text file. Within convert, channels are created on demand for each direction and
 * lane pair; C3 and C4 records become hourly tallies and C7 records become individual vehicles.
 * When more than one station file is produced, they are zipped and the zip name is returned.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.fhwa.FHWAC3Rec;
import com.deus.wim.fhwa.FHWAC4Reader;
import com.deus.wim.fhwa.FHWAC4Rec;
import com.deus.wim.fhwa.FHWAC7Reader;
import com.deus.wim.fhwa.FHWAC7Rec;
import com.deus.wim.fhwa.FHWACardRecord;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.ObservationRec;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class FHWACardFormatConverter extends AbstractTrafficFileConverter {
    @Override
    public GenericCountFileFormat getGenericFormat(File f) {
        return GenericCountFileFormat.text;
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        FHWAC7Reader reader = new FHWAC7Reader();
        for (String line: lines) {
            FHWACardRecord rec = null;
            try {
                // Each line is parsed as TMG 2001; one exception or null result on any line
                // rejects the whole file.
                rec = reader.toFHWACardRecord(line, FHWAC4Reader.TMG_Version.v_2001);
            } catch (Exception ex) {
                return false;
            }
            if (rec == null) return false;
        }
        // An empty line list passes the loop, so it is rejected here explicitly.
        return lines.size() > 0;
    }

    /**
     * Records keep their input order within each station's list, but the HashMap gives no order
     * between stations.
     */
    Map<String, List<FHWACardRecord> > separateByStationID(List<FHWACardRecord> recs) {
        HashMap<String, List<FHWACardRecord> > result = new HashMap<>();
        for (FHWACardRecord r: recs) {
            List<FHWACardRecord> subFile = result.get(r.getStationId());
            if (subFile == null) {
                subFile = new ArrayList<>();
                result.put(r.getStationId(), subFile);
            }
            subFile.add(r);
        }
        return result;
    }

    /**
     * Requires a non-empty list: the header start time, state code label and output file name all
     * come from the first record, e.g. its station ID and time with index 0.
     */
    private RawTrafficDataPlusFilename toData(List<FHWACardRecord> recs, File input, File outputToDir) throws Exception {
        FHWACardRecord rec = recs.get(0);
        WellalinPRNData rawData = super.createWellalinPRNData(input.getName(), rec.getTime(), null, null);
        rawData.header.S.SL.addOtherSystemStationLabel(WellalinPRNData.TrafficServerSystemLabels.statecode.name(), rec.getStateCode());
        convert(recs, rawData);
        RawTrafficDataFilename fileName = RawTrafficDataFilename.create(rec.getStationId(), RawFmtUtils.newGregorianCalendar(rec.getTime()), 0);
        File outputFile = new File(outputToDir, fileName.toString());
        RawTrafficDataFileTXTEncoder.writeData(outputFile, rawData);
        return new RawTrafficDataPlusFilename(rawData, fileName);
    }

    @Override
    public String doConvert(File input, File outputToDir,
                            GeoCountsRawFileConverterOptions options,
                            Predicate<Object> shouldContinue
    ) throws Exception {
        FHWAC7Reader reader = new FHWAC7Reader();
        List<FHWACardRecord> allrecs = reader.load(input);
        Map<String, List<FHWACardRecord> > recs_bystationid = separateByStationID(allrecs);
        ArrayList<RawTrafficDataPlusFilename > outputFiles = new ArrayList<>();
        // Each station's file is written to disk inside toData, before any zipping.
        for (List<FHWACardRecord> recs: recs_bystationid.values()) {
            RawTrafficDataPlusFilename rtdpfn = toData(recs, input, outputToDir);
            outputFiles.add(rtdpfn);
        }
        // With two or more stations, the written files are zipped and the zip's name is returned;
        // with none, outputFiles is empty and get(0) throws IndexOutOfBoundsException.
        if (outputFiles.size() > 1) {
            File outputZip = new File(outputToDir, input.getName()+".zip");
            ArrayList<File> fileNames = new ArrayList<>();
            for (RawTrafficDataPlusFilename fn: outputFiles) {
                fileNames.add(new File(outputToDir, fn.fileName.toString()));
            }
            zip(fileNames, outputZip, true);
            return outputZip.getName();
        } else {
            return outputFiles.get(0).fileName.toString();
        }
    }

    private void convert(List<FHWACardRecord> recs, RawTrafficData result) throws Exception {
        // Channel IDs are handed out from 1 in the order new direction and lane combinations first
        // appear.
        int channelID = 1;
        for (FHWACardRecord rec: recs) {
            ChannelDirEnum toDir = ChannelDirEnum.fromCode(rec.getDirection());
            // The lookup key is the opposite direction as "from", the record's direction as "to",
            // and the record's lane, so records sharing direction and lane reuse one channel.
            ChannelDirEnum fromDir = toDir.getOppositeDir();
            ChannelLaneData toLane = ChannelLaneData.fromCode(rec.getLane());
            ChannelData channel = result.header.S.getChannel(fromDir, toDir, toLane);
            if (channel == null) {
                channel = result.header.S.addChannel(channelID);
                channelID++;
                channel.to1.lane = toLane;
                channel.to1.setDir(toDir);
                channel.from.setDir(fromDir);
            }
            if (rec instanceof FHWAC3Rec) {
                FHWAC3Rec c3 = (FHWAC3Rec) rec;
                result.header.T.TD = TallyDurationEnum.hr;
                result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
                // A C3 record holds 24 hourly volumes; tally h starts h hours after the record
                // time, e.g. h = 3 starts at getTime() + 3 * MSEC_IN_HOUR.
                for (int h = 0; h < 24; h++) {
                    VehicleTallyRec vtr = result.header.T.create(channel.getChannelID(), 0, c3.getTime() +(h * RawFmtUtils.MSEC_IN_HOUR));
                    vtr.trafficmonitoring.totalMotorized = c3.getVolume(h);
                    result.addTally(vtr);
                }
            } else if (rec instanceof FHWAC4Rec) {
                FHWAC4Rec c4 = (FHWAC4Rec) rec;
                result.header.T.TD = TallyDurationEnum.hr;
                result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
                // The header class scheme is rewritten by every C4 record: 15 or more classes
                // picks _fhwaschemef15, 13 or 14 picks _fhwaschemef, fewer falls back to a generic
                // "fhwa" scheme of that size.
                if (c4.numberOfClasses() >= 15) {
                    WKClassificationSystemName._fhwaschemef15.set(result.header.T);
                } else if (c4.numberOfClasses() >= 13) {
                    WKClassificationSystemName._fhwaschemef.set(result.header.T);
                } else {
                    result.header.T.TC.setAll("fhwa",c4.numberOfClasses(), 1);
                }
                VehicleTallyRec vtr = result.header.T.create(channel.getChannelID(), 0, c4.getTime());
                vtr.trafficmonitoring.totalMotorized = c4.getVehCount();
                // Class IDs are 1-based, so loop index 0 stores class 1, up to class
                // numberOfClasses().
                for (int classId = 0; classId < c4.numberOfClasses(); classId ++) {
                    vtr.countsVehType.set(classId+1, c4.getClassCount(classId+1));
                }
                result.addTally(vtr);
            } else if (rec instanceof FHWAC7Rec) {
                FHWAC7Rec c7 = (FHWAC7Rec) rec;
                // The four vehicle fields are only added while the vehicle header is not yet
                // recording.
                if (!result.header.VV.isRecording()) {
                    result.header.VV.addField(VehicleFieldsEnum.vclass);
                    result.header.VV.addField(VehicleFieldsEnum.naxles);
                    result.header.VV.addField(VehicleFieldsEnum.speed);
                    result.header.VV.addField(VehicleFieldsEnum.length);
                }
                VehicleRec veh = result.header.VV.create(channel.getChannelID(), c7.getTime());
                veh.otherClassifications.vclassType[0] = c7.VehicleClass;
                veh.naxles = c7.NumberOfAxles;
                veh.speedKph = c7.Speed_KPH();
                veh.lengthMeters = c7.LengthM;
                result.addObservation(veh);
            }
        }
        // An end time of 0 means none was set, so it is derived: from the last tally's actual end,
        // else from the last vehicle's time rounded down to the hour plus one hour (14:37 gives
        // 15:00); with neither, it stays 0.
        if (result.header.S.SR.getEndTime() == 0L) {
            VehicleTallyRec[] tallies = new VehicleTallyRec[]{
                    result.getFirstTally(), result.getLastTally()
            };
            if (tallies[1] != null) {
                result.header.S.SR.setEndTime(tallies[1].getTimeActualEnd());
            } else {
                ObservationRec[] vehs = result.getFirstAndLastObservation();
                if (vehs[1] != null) {
                    GregorianCalendar gc = RawFmtUtils.trimHour(vehs[1].getTime());
                    gc.add(Calendar.HOUR_OF_DAY, 1);
                    result.header.S.SR.setEndTime(gc.getTimeInMillis());
                }
            }
        }
    }


}
