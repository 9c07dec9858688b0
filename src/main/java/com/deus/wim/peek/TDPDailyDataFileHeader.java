/*
 * Parses the fixed 198 bytes and the 4-byte study definitions of a PEEK header. With null data it
 * gives an empty header, whose public fields a text reader fills, adding setStartDateTime and
 * addStudy. The studies decide getValuesPerLane, the number of values per lane in each interval.
 * kphPerSpeedUnit converts the speeds of both the studies and the vehicle records. The start is
 * kept in milliseconds and is only set through the checked setStartDateTime.
 */
package com.deus.wim.peek;

import com.wellalin.traffic.common.Compass;

import geocounts.traffic.formats.RawFmtUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The header of a TDP daily data file, as it starts a PEEK BIN (tallies) or PVR (vehicles) file.
 * Numbers are little-endian and unsigned unless said; text is ASCII padded with zero bytes:
 *
 * <pre>
 * offset size
 *    0    1  reserved, 0 (a file starting with 1 is taken for a Universal Binary Format file)
 *    1    2  number of records after the header: intervals (BIN) or vehicles (PVR)
 *    3    5  start: minute, hour, day, month (1 to 12), year (two digits: 70 to 99 are 19xx)
 *    8    1  number of lanes (up to 8)
 *    9    1  interval in minutes (0 in a PVR file)
 *   10    1  number of studies
 *   11    1  units of speeds, lengths and masses: 0 kph, m, kg; 1 mph, ft, lb
 *   12    2  firmware version x 100
 *   14    4  latitude x 1,000,000 (signed)
 *   18    4  longitude x 1,000,000 (signed)
 *   22    8  direction of each lane: compass code, 1 (N) to 8 (NW) clockwise, 0 unknown
 *   30    8  location (physical channel) of each lane
 *   38   12  site ID
 *   50   12  ESN (equipment serial number)
 *   62   16  class tree name
 *   78   20  city
 *   98   20  county
 *  118   40  description
 *  158   40  technician's comment
 *  198  4xn  studies: type (0 volume, 1 axles, 2 speed, 3 class), number of bins, bin width, start of
 *            the first bin (speeds in the file's units)
 * </pre>
 */
public class TDPDailyDataFileHeader {
    /**
     * FIXED_LENGTH is where the study definitions start. MAX_LANES bounds the 8-byte lane arrays
     * at offsets 22 and 30.
     */
    public static final int FIXED_LENGTH = 198, STUDY_LENGTH = 4, MAX_LANES = 8;
    public static final int VOLUME = 0, AXLES = 1, SPEED = 2, CLASS = 3;

    /** The class tree the counts follow. */
    public static class BinOnly {
        public String classTreeName;
    }

    /** One study: what the counter counts on each lane in each interval. */
    public class StudyDefinition {
        public final int type, bins, binWidth, firstBin;

        StudyDefinition(int type, int bins, int binWidth, int firstBin) {
            this.type = type;
            // Volume and axle studies give one value per lane whatever bin count the file holds. A
            // volume study plus a 10-bin speed study therefore gives 11 values per lane.
            this.bins = type == VOLUME || type == AXLES ? 1 : bins;
            this.binWidth = binWidth;
            this.firstBin = firstBin;
        }

        public boolean hasSpeedValues() {
            return type == SPEED;
        }

        public boolean hasClassValues() {
            return type == CLASS;
        }

        public int numberOfSpeeds() {
            // This is 0 for other study types, so summing over all studies counts only the speed
            // bins.
            return hasSpeedValues() ? bins : 0;
        }

        public int numberOfClasses() {
            return hasClassValues() ? bins : 0;
        }

        public double getSpeedBinWidthKph() {
            // In an imperial file a width of 5 is 5 mph, converted to kph by the factor. In a
            // metric file it stays 5.
            return binWidth * kphPerSpeedUnit();
        }

        public double getFirstSpeedKph() {
            return firstBin * kphPerSpeedUnit();
        }
    }

    public int numberOfRecords, mainIntervalMinutes;
    public boolean imperialUnits;
    public double firmwareVersion, latitude, longitude;
    public int[] laneDirections = new int[0], laneLocations = new int[0];
    public String siteID, esn, city, county, description, techComment;
    public final BinOnly binOnly = new BinOnly();
    public final List<StudyDefinition> studies = new ArrayList<StudyDefinition>();
    /**
     * This is only set through setStartDateTime. An empty header leaves it at 0.
     */
    private long startDateTime;

    /** Reads the header from the start of a file's bytes; with null, the header is empty. */
    public TDPDailyDataFileHeader(byte[] data) {
        if (data == null)
            return;
        if (data.length < FIXED_LENGTH)
            throw new IllegalArgumentException("File is shorter than the " + FIXED_LENGTH + " bytes of its header");
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The mask reads the count as unsigned, up to 65535.
        numberOfRecords = bb.getShort(1) & 0xFFFF;
        // The fields are read from offsets 7 down to 3 as year, month, day, hour, minute. The
        // month is shifted from 1-12 to 0-11. The bytes are passed signed, so a value above 127
        // arrives negative and fails the range check.
        setStartDateTime(data[7], data[6] - 1, data[5], data[4], data[3]);
        // The cap keeps the loop below within the 8 direction and 8 location bytes.
        int lanes = Math.min(data[8] & 0xFF, MAX_LANES);
        mainIntervalMinutes = data[9] & 0xFF;
        int numberOfStudies = data[10] & 0xFF;
        // Any value other than 1 counts as metric.
        imperialUnits = data[11] == 1;
        firmwareVersion = (bb.getShort(12) & 0xFFFF) / 100.0;
        // These are read signed and not masked, so southern and western positions stay negative.
        // 51500000 gives 51.5.
        latitude = bb.getInt(14) / 1e6;
        longitude = bb.getInt(18) / 1e6;
        laneDirections = new int[lanes];
        laneLocations = new int[lanes];
        for (int lane = 0; lane < lanes; lane++) {
            laneDirections[lane] = data[22 + lane] & 0xFF;
            laneLocations[lane] = data[30 + lane] & 0xFF;
        }
        siteID = text(data, 38, 12);
        esn = text(data, 50, 12);
        binOnly.classTreeName = text(data, 62, 16);
        city = text(data, 78, 20);
        county = text(data, 98, 20);
        description = text(data, 118, 40);
        techComment = text(data, 158, 40);
        // The fixed part has already been checked, so this only checks that the studies fit before
        // they are indexed.
        if (data.length < getLength(numberOfStudies))
            throw new IllegalArgumentException("File is shorter than its " + numberOfStudies + " study definitions");
        for (int i = 0; i < numberOfStudies; i++) {
            int at = FIXED_LENGTH + i * STUDY_LENGTH;
            addStudy(data[at] & 0xFF, data[at + 1] & 0xFF, data[at + 2] & 0xFF, data[at + 3] & 0xFF);
        }
    }

    /** The length of a header with that many studies: where the records start. */
    public static int getLength(int numberOfStudies) {
        return FIXED_LENGTH + numberOfStudies * STUDY_LENGTH;
    }

    private static String text(byte[] data, int offset, int length) {
        // Zero padding becomes spaces and is trimmed, and a field of nothing but padding gives
        // null.
        String s = new String(data, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
        return s.isEmpty() ? null : s;
    }

    public void addStudy(int type, int bins, int binWidth, int firstBin) {
        // Only types above CLASS are rejected. The other arguments are kept as given.
        if (type > CLASS)
            throw new IllegalArgumentException("Unknown study type " + type);
        studies.add(new StudyDefinition(type, bins, binWidth, firstBin));
    }

    /**
     * Sets the start from the counter's fields: a two-digit year (70 to 99 are 1970 to 1999, 0 to
     * 69 are 2000 to 2069), a month from 0. A field out of range, or a day the month does not have,
     * throws IllegalArgumentException.
     */
    public void setStartDateTime(int year, int month, int day, int hour, int minute) {
        if (year < 0 || year > 99 || hour < 0 || hour > 23 || minute < 0 || minute > 59)
            throw new IllegalArgumentException("Invalid start " + year + "/" + month + "/" + day + " " + hour + ":" + minute);
        // A year of 5 gives 2005 and a year of 85 gives 1985.
        GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(year < 70 ? 2000 + year : 1900 + year, 0, 1, 0);
        // With lenient off, getTimeInMillis throws IllegalArgumentException for a month outside
        // 0-11 or a day the month lacks, such as 31 April, instead of rolling into the next month.
        gc.setLenient(false);
        gc.set(Calendar.MONTH, month);
        gc.set(Calendar.DAY_OF_MONTH, day);
        gc.set(Calendar.HOUR_OF_DAY, hour);
        gc.set(Calendar.MINUTE, minute);
        startDateTime = gc.getTimeInMillis();
    }

    public long getStartDateTime() {
        return startDateTime;
    }

    /** The day the daily file holds: its start at midnight. */
    public long getStartDate() {
        // floorMod removes the milliseconds since the last whole day of the time count. It stays
        // correct for times before 1970, where % would give a negative remainder.
        return startDateTime - Math.floorMod(startDateTime, RawFmtUtils.MSEC_IN_DAY);
    }

    public int getNumberOfStudies() {
        return studies.size();
    }

    public StudyDefinition getStudyDef(int idx) {
        return studies.get(idx);
    }

    /** The number of values each lane has in each interval: the bins of all studies. */
    public int getValuesPerLane() {
        // The sum over studies of each one's bin count. A volume study and a 4-bin class study
        // give 5.
        int result = 0;
        for (StudyDefinition study : studies)
            result += study.bins;
        return result;
    }

    public int getNumberOfLanes() {
        // The lane count is the length of the directions array, so a text reader sets the number
        // of lanes by sizing that array.
        return laneDirections.length;
    }

    /** The compass code of the direction lane (from 0) travels to. */
    public int getTMGDirectionTo(int lane) {
        return laneDirections[lane];
    }

    /** The lanes' directions in order, such as "N S". */
    public String getLaneLayout() {
        StringBuilder sb = new StringBuilder();
        for (int dir : laneDirections)
            sb.append(sb.length() > 0 ? " " : "").append(Compass.values()[dir].name());
        return sb.toString();
    }

    /** kph in one speed unit of the file. */
    double kphPerSpeedUnit() {
        return imperialUnits ? RawFmtUtils.KPH_PER_MPH : 1;
    }
}
