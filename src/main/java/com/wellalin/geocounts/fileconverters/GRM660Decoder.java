/*
 * Turns a Marksman 660 text tally file into a raw traffic data text file. canConvert accepts a
 * file only when its reduced lines open with "* BEGIN" and a "* FORMAT = " line that does not
 * mention VBV. doConvert loads the whole file with Marksman660_TextReader and turns it into arrays
 * of WimnetTally. convertToPRN then builds a WellalinPRNData from the file header and those
 * tallies. The output is named from the header's site and start record, and the method returns
 * that name.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.goldenriver.GR_TextHeaderRec;
import com.deus.wim.goldenriver.LinesReducer;
import com.deus.wim.goldenriver.Marksman660_Filename;
import com.deus.wim.goldenriver.Marksman660_TextReader;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.WimnetTally;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/**
 * Converts Marksman 660 text tally files to the raw traffic data text format.
 */
public class GRM660Decoder extends AbstractTrafficFileConverter {

    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.text;
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        // The checks below run on the reduced lines, not on the raw ones, and they assume the
        // reduced list holds at least two lines.
        lines = LinesReducer.convert(lines);

        if (!lines.get(0).startsWith("* BEGIN"))
            return false;
        if (!lines.get(1).startsWith("* FORMAT = "))
            return false;

        // A FORMAT line containing VBV is rejected even when both prefixes match.
        if (lines.get(1).contains("VBV"))
            return false;

        return true;
    }

    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        new Marksman660_Filename(input.getName());

        Marksman660_TextReader reader = new Marksman660_TextReader();

        Marksman660_TextReader.WholeFile wholeFile = reader.loadWholeFile(input.getAbsolutePath());

        List<WimnetTally[]> tallies = reader.convertWholeFileToWimnetTallies(wholeFile);
        WellalinPRNData data = convertToPRN(wholeFile, tallies);

        // The reader is closed only after the tallies and the PRN data have both been built from
        // wholeFile.
        reader.close();

        // The file name is built from the site and the start record, so two inputs with the same
        // site and start map to the same output path.
        RawTrafficDataFilename fN = new RawTrafficDataFilename();
        fN.setStationID(wholeFile.header.getSite());
        fN.setStartDate(RawFmtUtils.newGregorianCalendar(wholeFile.header.getStartRec()));
        File file = new File(dirToWriteData, fN.toString());

        RawTrafficDataFileTXTEncoder.writeData(file, data);
        return file.getName();

    }

    private WellalinPRNData convertToPRN(Marksman660_TextReader.WholeFile wholeFile, List<WimnetTally[]> tallies) throws Exception {

        // The start time is passed as 0 here; the header's start and stop records are applied just
        // below.
        WellalinPRNData result = super.createWellalinPRNData(wholeFile.sourceFilename, 0, wholeFile.header.getInstrumentSerial(), null);

        // If either time cannot be set, the exception is dropped and conversion goes on with
        // whatever was set.
        try {
            result.header.S.SR.setStartTime(wholeFile.header.getStartRec());
            result.header.S.SR.setEndTime(wholeFile.header.getStopRec());
        } catch (Exception e) {
        }

        result.header.S.SL.addStationLabel(StationLabelElementField.description, wholeFile.header.getLocation());
        result.header.S.SL.addStationLabel(StationLabelElementField.mapref, wholeFile.header.gridRef);

        result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        wholeFile.header.applySpeedBins(result.header.T.TS);
        // The return value is true when the header's length bins were mapped onto vehicle classes.
        // It then decides whether each record's class counts are refilled from the length tallies.
        boolean isUsingLengthAsClass = wholeFile.header.applyLengthBinsAsClass(result.header.T.TC, result.header.S.SL);

        for (WimnetTally[] tally : tallies) {
            for (WimnetTally tly : tally) {
                VehicleTallyRec rec = WellalinPRNData.convertTally(tly, null, result.header);

                // Tallies without length data keep the class counts that convertTally produced.
                if (isUsingLengthAsClass) {
                    if (tly.hasLengthTallies()) {
                        // length bin i (0-based) is stored as vehicle class i + 1
                        int numLengthBins = tly.getLengthTallies().getNumberOfBins();
                        for (int lengthBin = 1; lengthBin < numLengthBins + 1; lengthBin++) {
                            int count = tly.getLengthTallies().getCount(lengthBin - 1);
                            rec.countsVehType.set(lengthBin, count);
                        }
                    }
                }

                // A channel is added the first time a tally uses it, so each channel number
                // appears once in the station header.
                if (!result.header.S.hasChannel(tly.getChannel())) {
                    result.header.S.addChannel(tly.getChannel());
                }

                result.addTally(rec);
            }
        }

        // One try wraps the whole loop, so the first failure stops direction and lane assignment
        // for that heading and every later one. Such a failure could be an unknown direction code
        // or a heading whose channel never appeared in a tally.
        try {
            for (GR_TextHeaderRec.ChannelHeading channelHeading : wholeFile.header.getChannels()) {
                ChannelDirEnum dirTo = ChannelDirEnum.fromCode(channelHeading.getDirectionCode());

                ChannelData cd = result.header.S.getChannel(channelHeading.channel);
                cd.to1.setDir(dirTo);
                // The count is taken after this channel's direction is set, and it becomes the
                // channel's lane code.
                int numberOfLanes = result.header.S.getChannelsInToDirection(dirTo).getNumberOfChannels();
                cd.to1.lane = ChannelLaneData.fromCode(numberOfLanes);
            }
        } catch (Exception e) {
        }

        return result;
    }

}
