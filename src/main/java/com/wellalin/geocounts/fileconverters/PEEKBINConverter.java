/*
 * Converts PEEK .bin daily data files into Wellalin PRN data. Its static createGeocountsFile is
 * also used by PEEKPRNConverter for text files. canConvert checks the extension and whether bytes
 * 3 to 7 parse as a start date after 1970 and before 2070. doConvert needs the PeekPRNOptions made
 * by createOptions; it configures the reader if a decoder config is given and loads the file.
 * createGeocountsFile then fills station details, units, tally fields, channels, hourly tallies
 * and vehicle records, in that order.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.peek.PEEKBinaryReader;
import com.deus.wim.peek.PeekFile;
import com.deus.wim.peek.TDPDailyDataFileHeader;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleFieldsEnum;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class PEEKBINConverter extends AbstractTrafficFileConverter {

    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.binary;
    }

    @Override
    public boolean canConvert(String fileName, byte[] data) {
        if (!fileName.toLowerCase().endsWith(".bin"))
            return false;

        // Bytes 3 to 7 are passed to setStartDateTime in reverse order, with 1 subtracted from
        // byte 6. Any exception from that call rejects the file.
        byte[] startDate = new byte[5];
        startDate[0] = data[3];
        startDate[1] = data[4];
        startDate[2] = data[5];
        startDate[3] = data[6];
        startDate[4] = data[7];
        TDPDailyDataFileHeader result = new TDPDailyDataFileHeader(null);
        try {
            result.setStartDateTime(startDate[4], startDate[3] - 1, startDate[2], startDate[1], startDate[0]);
        } catch (Exception e) {
            return false;
        }
        // The bounds are exclusive, so years 1971 to 2069 are accepted and 1970 is not.
        int year = TimeUtils.getYear(result.getStartDateTime());
        return year > 1970 && year < 2070;
    }

    /**
     * The package-private constructor turns off zero-based channels, which makes
     * createGeocountsFile renumber lanes from 1, and selects metric units.
     */
    public static class PeekPRNOptions extends GeoCountsRawFileConverterOptions {

        PeekPRNOptions() {
            channelsStartAt_0_OR_1 = false;
            metricOrUSCustomary = true;
        }

        /**
         * -1 means no channel is removed; of these two converters, only PEEKPRNConverter acts on
         * this value.
         */
        public int getRemoveChannels() {
            return super.getNativeInt("removechannels", -1);
        }

        public Map<String, String> getNativeOptions() {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("decoderconfig", "Traffic Server decoder configuration");
            result.put("removechannels", "Channel ID to remove");
            return result;
        }

        public boolean addLocationChannels = false;
    }

    @Override
    public GeoCountsRawFileConverterOptions createOptions() {
        PeekPRNOptions result = new PeekPRNOptions();
        // The .bin converter allows an empty final sub-period to be stripped, while
        // PEEKPRNConverter's createOptions leaves the inherited default.
        result.stripLastPeriodIfNoData = true;
        return result;
    }

    @Override
    public String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions opts, Predicate<Object> shouldContinue) throws Exception {
        // opts must come from createOptions; any other options type causes a ClassCastException.
        PeekPRNOptions options = (PeekPRNOptions) opts;
        PEEKBinaryReader reader = new PEEKBinaryReader();
        String decoderconfig = options.getDecoderConfig();
        if (decoderconfig != null) {
            reader.setConfig(decoderconfig);
        }
        PeekFile data = reader.loadPeekFile(input, options.addLocationChannels);
        WellalinPRNData gcData = createGeocountsFile(input.getName(), reader, data, options.metricOrUSCustomary, options.channelsStartAt_0_OR_1, options.stripLastPeriodIfNoData);
        return super.writeGCData(gcData, reader.getStationId(input), dirToWriteData);
    }

    public static WellalinPRNData createGeocountsFile(String fileName, PEEKBinaryReader reader, PeekFile data, boolean convertIntoMetricOrUs, boolean channelsStartAt_0_OR_1, boolean stripLastSubPeriodWithNoData) throws Exception {
        // A PEEKPRNConverter instance is created only so that this static method can call the
        // instance method createWellalinPRNData.
        PEEKPRNConverter afc = new PEEKPRNConverter();
        WellalinPRNData result = afc.createWellalinPRNData(fileName, data.header.getStartDate(), data.header.esn, null);

        // A failure here is swallowed so that bad equipment metadata does not stop conversion, but
        // any entries after the failing one in this block are skipped.
        try {
            // A firmware version of 0.0 is treated as absent.
            if (data.header.firmwareVersion != 0.0)
                result.header.S.SE.addStationRec(EquipmentStationElementField.counterversion, data.header.firmwareVersion);
            result.header.S.SE.addStationRecXX("lanelayout", data.header.getLaneLayout());
            if (data.header.techComment != null)
                result.header.S.SE.addStationRecXX("techcomment", data.header.techComment);
        } catch (Exception e) {

        }

        if (data.header.city != null)
            result.header.S.SL.addStationLabel(StationLabelElementField.urbanareaname, data.header.city);
        if (data.header.county != null)
            result.header.S.SL.addStationLabel(StationLabelElementField.regionname, data.header.county);

        if (data.header.description != null)
            result.header.S.SL.addStationLabel(StationLabelElementField.description, data.header.description);

        if (reader != null) {
            double[] latlng = reader.getLatLng(data.header);
            if (latlng != null) {
                result.header.S.SG.setLatLng(latlng);
            }
        }

        // The motorized and axles tally fields are added only when the main interval is positive,
        // and they are removed again further down if their tallied totals are zero.
        result.header.T.setPeriod(data.header.mainIntervalMinutes);
        if (data.header.mainIntervalMinutes > 0) {
            result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
            result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.axles);
        }

        if (convertIntoMetricOrUs) {
            UnitsUsed.SystemOfUnits.metric.set(result.header.F.FU);

        } else {
            UnitsUsed.SystemOfUnits.uscustomary.set(result.header.F.FU);
        }

        for (int idx = 0; idx < data.header.getNumberOfStudies(); idx++) {
            TDPDailyDataFileHeader.StudyDefinition study = data.header.getStudyDef(idx);
            if (study.hasSpeedValues()) {
                result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
                result.header.T.TS.setFrom("peekfilespeed", study.numberOfSpeeds(), study.getSpeedBinWidthKph(), study.getFirstSpeedKph());
            }
            if (study.hasClassValues()) {
                result.header.T.TC.setAll(data.header.binOnly.classTreeName, study.numberOfClasses(), 0);
            }
        }

        if (reader != null) {
            List<HourlyTallyRecord> tallies = reader.convertFileToTallies(data);

            // Each tally's channel number is used as an index into physicalChannelIDs; for
            // example, [5, 7] maps channel 0 to 5 and channel 1 to 7.
            if (data.physicalChannelIDs != null) {
                modifyChannelIDs(tallies, data.physicalChannelIDs);
                for (int channelID : data.physicalChannelIDs)
                    result.header.S.addChannel(channelID);
            } else {

                // lanes are renumbered from 1 unless channels should start at 0
                int[] newChannelIDs = new int[data.header.getNumberOfLanes()];
                // For example, with 3 lanes and one-based channels, channels 1, 2 and 3 are
                // declared, and tally channels 0, 1 and 2 are remapped to them.
                for (int channelID = 0; channelID < data.header.getNumberOfLanes(); channelID++) {
                    ChannelData cd = null;
                    if (channelsStartAt_0_OR_1)
                        cd = result.header.S.addChannel(channelID);
                    else {
                        cd = result.header.S.addChannel(channelID + 1);
                        newChannelIDs[channelID] = channelID + 1;
                    }
                    // Each lane takes its direction from the header by its zero-based index.
                    cd.setToDir(data.header.getTMGDirectionTo(channelID));

                }
                if (!channelsStartAt_0_OR_1)
                    modifyChannelIDs(tallies, newChannelIDs);

            }
            if (tallies.size() > 0) {

                // Every tally except the last is added with stripping off, so only the final
                // sub-period can be stripped when it has no data.
                for (int i = 0; i < tallies.size() - 1; i++) {
                    HourlyTallyRecord htr = tallies.get(i);
                    result.addHTR(htr, null, false);
                }

                HourlyTallyRecord htr = tallies.get(tallies.size() - 1);
                result.addHTR(htr, null, stripLastSubPeriodWithNoData);
            }
        } else {
            // With no reader, there are no tallies, and physicalChannelIDs alone defines the
            // channels.
            for (int channelID : data.physicalChannelIDs)
                result.header.S.addChannel(channelID);
        }

        // A field is removed only when its total is exactly zero; a null total keeps the field.
        removeFromDataIfZero(result, TrafficMonitoringTallyFieldNamespace.axles);
        removeFromDataIfZero(result, TrafficMonitoringTallyFieldNamespace.motorized);

        // The vehicle and axle fields are declared before the vehicles are added, and only when
        // the file contains vehicles.
        if (data.vehicles.size() > 0) {
            result.header.VV.addField(VehicleFieldsEnum.vehicleid);
            result.header.VV.addField(VehicleFieldsEnum.vclass);
            result.header.VV.addField(VehicleFieldsEnum.speed);
            result.header.VV.addField(VehicleFieldsEnum.length);
            result.header.VV.addField(VehicleFieldsEnum.naxles);

            result.header.VV.addField(VehicleFieldsEnum.qc);
            result.header.VA.addField(AxleFieldsEnum.amass);
            result.header.VA.addField(AxleFieldsEnum.aspace);

            result.addVehicles(data.toVehicles());
        }

        return result;
    }

    /**
     * Channel numbers must be valid indices into the given array.
     */
    private static void modifyChannelIDs(List<HourlyTallyRecord> HTRs, int[] physicalChannelIDs) {
        for (HourlyTallyRecord htr : HTRs)
            for (HourlyTallyRecord.HourlyChannelTally tly : htr.getHourlyChannelTalliesAsList()) {
                int newChannelID = physicalChannelIDs[tly.getChannel()];
                tly.setChannel(newChannelID);

            }
    }

    private static void removeFromDataIfZero(RawTrafficData result, TrafficMonitoringTallyFieldNamespace field) {
        Number total = result.getTalliedValue(field, null);

        if (total != null && total.intValue() == 0)
            result.header.T.TF.removeField(field);
    }
}
