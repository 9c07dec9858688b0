/*
 * Decodes a PEEK binary day file into a grid of counts per interval, lane and value, then turns
 * that grid into hourly tally records. loadPeekFile reads the header and lets the configuration
 * string override it through applySettings. It then reads the counts using the overridden study
 * layout. convertFileToTallies and addCounts later walk the same study list to tell which values
 * belong to which study. The reader keeps the site ID of the last file it loaded, so getStationId
 * depends on a load having run first.
 */
package com.deus.wim.peek;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.WimnetTally;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.TallyDurationEnum;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads PEEK BIN files: a TDP daily data file header (see TDPDailyDataFileHeader), then one
 * record per interval holding, for each lane in turn, the values of every study as 2-byte
 * little-endian counts.
 *
 * The decoder configuration (setConfig) is a list of name=value settings separated by spaces or
 * semicolons; the settings below replace what the file's header says, and other names are
 * ignored: dirs (one compass code digit per lane, such as 15), units (kph or mph), fw (firmware
 * version), lat and lng, classtree, studies (such as V,A,S8/10/20,C12: volume, axles, 8 speed bins
 * 10 wide from 20, 12 classes).
 */
public class PEEKBinaryReader {
    /**
     * Applied on every load; an empty string changes nothing.
     */
    String config = "";
    private String siteID;

    public void setConfig(String config) {
        // Null is stored as an empty string so that applySettings always has text to split.
        this.config = config == null ? "" : config;
    }

    public PeekFile loadPeekFile(File input, boolean addLocationChannels) throws Exception {
        byte[] data = Files.readAllBytes(input.toPath());
        PeekFile result = new PeekFile();
        result.header = new TDPDailyDataFileHeader(data);
        // Settings are applied before the layout is taken from the header, so a studies setting
        // changes both where the counts start and how many values each lane has.
        applySettings(result.header, config);
        int start = TDPDailyDataFileHeader.getLength(result.header.getNumberOfStudies());
        int lanes = result.header.getNumberOfLanes(), values = result.header.getValuesPerLane();
        // Each count takes 2 bytes: 96 intervals of 2 lanes with 3 values need 96 * 2 * 3 * 2 =
        // 1152 bytes after the header.
        if (data.length < start + result.header.numberOfRecords * lanes * values * 2)
            throw new IllegalArgumentException("File is shorter than its " + result.header.numberOfRecords + " intervals");
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(start);
        result.counts = new int[result.header.numberOfRecords][lanes][values];
        // Counts are stored interval by interval, lane by lane within an interval, and study value
        // by study value within a lane.
        for (int[][] interval : result.counts)
            for (int[] lane : interval)
                for (int v = 0; v < values; v++)
                    lane[v] = bb.getShort() & 0xFFFF;
        return withChannels(result, addLocationChannels);
    }

    /** Remembers the site and, with addLocationChannels, takes the lanes' locations as their channel IDs. */
    PeekFile withChannels(PeekFile result, boolean addLocationChannels) {
        // Kept on the reader for getStationId, which therefore reports the last file loaded.
        siteID = result.header.siteID;
        if (addLocationChannels)
            result.physicalChannelIDs = result.header.laneLocations;
        return result;
    }

    /** The site ID of the file read last, or the file's name without its extension. */
    public String getStationId(File input) {
        if (siteID != null)
            return siteID;
        String name = input.getName();
        // A name with no dot, or whose last dot is at the start, is kept whole: site12.bin gives
        // site12, but .bin stays .bin.
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** The header's position, or null when it has none (both 0). */
    public double[] getLatLng(TDPDailyDataFileHeader header) {
        // A position of exactly 0 latitude and 0 longitude counts as none.
        if (header.latitude == 0 && header.longitude == 0)
            return null;
        return new double[]{header.latitude, header.longitude};
    }

    /**
     * Applies name=value settings, separated by spaces or semicolons, to the header. Unknown names
     * are left alone.
     */
    static void applySettings(TDPDailyDataFileHeader header, String settings) {
        // Runs of whitespace and semicolons separate the pairs, so "units=mph; fw=2.1" gives two
        // pairs.
        for (String pair : settings.trim().split("[\\s;]+")) {
            int eq = pair.indexOf('=');
            // Skips a pair with no '=' or with an empty name, including the single empty string
            // that blank settings split into.
            if (eq < 1)
                continue;
            String value = pair.substring(eq + 1);
            // Names match in any case, while values are used as written apart from units.
            switch (pair.substring(0, eq).toLowerCase()) {
                case "dirs":
                    // Only as many digits as the header has lanes are used, and lanes beyond the
                    // text keep their directions: dirs=15 sets lane 0 to 1 and lane 1 to 5.
                    for (int lane = 0; lane < Math.min(value.length(), header.getNumberOfLanes()); lane++)
                        header.laneDirections[lane] = Character.digit(value.charAt(lane), 9);
                    break;
                case "units":
                    // Any value other than mph, in any case, means metric.
                    header.imperialUnits = value.equalsIgnoreCase("mph");
                    break;
                case "fw":
                    // A value that is not a number throws NumberFormatException out of
                    // loadPeekFile; the same holds for lat and lng.
                    header.firmwareVersion = Double.parseDouble(value);
                    break;
                case "lat":
                    header.latitude = Double.parseDouble(value);
                    break;
                case "lng":
                    header.longitude = Double.parseDouble(value);
                    break;
                case "classtree":
                    header.binOnly.classTreeName = value;
                    break;
                case "studies":
                    // The list is rebuilt from the setting alone, so studies not listed there are
                    // dropped.
                    header.studies.clear();
                    for (String s : value.split(",")) {
                        // The numbers after the letter are separated by '/': S8/10/20 gives 8, 10
                        // and 20, while V gives none, so 1, 0 and 0 are passed instead.
                        int[] n = s.length() > 1 ? RawFmtUtils.splitInt(s.substring(1), '/') : new int[0];
                        // The type is the letter's position in VASC, from V as 0 up to C as 3; an
                        // unknown letter gets Integer.MAX_VALUE, which matches none of these
                        // positions.
                        int type = "VASC".indexOf(Character.toUpperCase(s.charAt(0)));
                        header.addStudy(type < 0 ? Integer.MAX_VALUE : type, n.length > 0 ? n[0] : 1, n.length > 1 ? n[1] : 0, n.length > 2 ? n[2] : 0);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * The counts as hourly tally records, one per hour from the file's start, on channels 0 to
     * lanes - 1 (the lane indexes). Intervals shorter than an hour become sub-periods. Volume
     * counts vehicles and axles counts axles; speed and class bins are kept as they are, and the
     * average speed is taken from the middle of the speed bins. Without a volume study, a lane's
     * vehicles are the sum of its first speed or class study's bins.
     */
    public List<HourlyTallyRecord> convertFileToTallies(PeekFile data) {
        TDPDailyDataFileHeader header = data.header;
        List<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
        // An empty file gives an empty list before the interval length is looked up.
        if (data.counts.length == 0)
            return result;
        TallyDurationEnum duration = TallyDurationEnum.fromMinutes(header.mainIntervalMinutes);
        HourlyTallyRecord htr = null;
        for (int i = 0; i < data.counts.length; i++) {
            // Interval i starts i interval lengths after the header's start, so the intervals are
            // taken as consecutive, with no gaps.
            long time = header.getStartDateTime() + i * duration.getMSecs();
            long hour = RawFmtUtils.trimHour(time).getTimeInMillis();
            // A new record starts whenever the hour changes: with 15-minute intervals from 00:00,
            // intervals 0 to 3 fill the 00:00 record and interval 4 opens the 01:00 one.
            if (htr == null || htr.getHourStart() != hour) {
                htr = new HourlyTallyRecord(hour, 0, header.getNumberOfLanes(), header.mainIntervalMinutes);
                result.add(htr);
            }
            // The sub-period is used as a number counted from 1, hence period - 1 below; a record
            // without sub-periods takes the counts in its hourly summary.
            int period = duration.getHourlySubPeriod(RawFmtUtils.getMinute(time));
            for (int lane = 0; lane < header.getNumberOfLanes(); lane++) {
                // The lane index serves as the channel, matching the lane count passed to the
                // record.
                HourlyTallyRecord.HourlyChannelTally hct = htr.getHourlyChannelTally(lane);
                WimnetTally w = hct.getNumberOfSubperiods() > 0 ? hct.getSubperiod(period - 1) : hct.getHourlySummary();
                addCounts(header, data.counts[i][lane], w);
            }
        }
        return result;
    }

    /**
     * Splits one lane's values into studies in header order and adds each to the tally; the values
     * must follow the study list exactly, since at advances only by each study's bin count.
     */
    private static void addCounts(TDPDailyDataFileHeader header, int[] values, WimnetTally w) {
        int at = 0;
        boolean hasVolume = false;
        // Stays -1 until the first binned study is seen, so only that study supplies the fallback
        // vehicle count.
        int binnedVehicles = -1;
        for (TDPDailyDataFileHeader.StudyDefinition study : header.studies) {
            int[] bins = Arrays.copyOfRange(values, at, at + study.bins);
            at += study.bins;
            if (study.type == TDPDailyDataFileHeader.VOLUME) {
                // Volume and axle studies use only their first value.
                w.addVehCount(bins[0]);
                hasVolume = true;
            } else if (study.type == TDPDailyDataFileHeader.AXLES) {
                w.addAxleCount(bins[0]);
            } else {
                if (study.hasSpeedValues()) {
                    w.setSpeedCounts(bins);
                    double sum = 0;
                    for (int b = 0; b < bins.length; b++)
                        sum += bins[b] * (study.getFirstSpeedKph() + (b + 0.5) * study.getSpeedBinWidthKph());
                    // Skipping a zero sum avoids dividing by an empty total.
                    if (sum > 0)
                        w.setAvgSpeed(sum / Arrays.stream(bins).sum());
                } else
                    w.addVehClassCounts(bins, 0);
                if (binnedVehicles < 0)
                    binnedVehicles = Arrays.stream(bins).sum();
            }
        }
        // Vehicles are added from the bins only when there is no volume study, so a lane is not
        // counted twice; a zero sum adds nothing.
        if (!hasVolume && binnedVehicles > 0)
            w.addVehCount(binnedVehicles);
    }
}
