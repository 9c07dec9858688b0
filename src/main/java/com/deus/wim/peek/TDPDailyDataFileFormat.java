package com.deus.wim.peek;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Reads a TDP daily data file printed as text (PRN):
 *
 * <pre>
 * line 1   columns 1-12 site ID, 14-29 start (yyyy-MM-dd HH:mm), 31-33 interval in minutes,
 *          35 number of lanes, 37-48 ESN, 50 to the end the description
 * line 2   header settings as name=value pairs, the names of PEEKBinaryReader's configuration
 *          (dirs, units, fw, lat, lng, classtree, studies)
 * line 3   a comment starting with ', the column headings
 * line 4.. one line per interval and lane: the interval's start (HH:mm), the lane (from 1), then
 *          the lane's values of every study, separated by spaces
 * </pre>
 *
 * Each lane is its own location. Later lines starting with ' and blank lines are skipped. An interval's time before the file's
 * start time of day belongs to the next day.
 */
public class TDPDailyDataFileFormat extends PEEKBinaryReader {

    @Override
    public PeekFile loadPeekFile(File input, boolean addLocationChannels) throws Exception {
        List<String> lines = Files.readAllLines(input.toPath(), StandardCharsets.ISO_8859_1);
        String first = lines.get(0);
        TDPDailyDataFileHeader header = new TDPDailyDataFileHeader(null);
        header.siteID = first.substring(0, 12).trim();
        // Characters 13 to 28 are columns 14 to 29, the 16 characters of yyyy-MM-dd HH:mm.
        GregorianCalendar start = RawFmtUtils.newGregorianCalendar(RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm").parse(first.substring(13, 29)).getTime());
        // The year is cut to two digits and the month stays 0-based, as setStartDateTime takes
        // them.
        header.setStartDateTime(start.get(Calendar.YEAR) % 100, start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        header.mainIntervalMinutes = Integer.parseInt(first.substring(30, 33).trim());
        // The lane count is the single digit in column 35. The array's length is what
        // getNumberOfLanes returns, and its directions start as 0.
        header.laneDirections = new int[Integer.parseInt(first.substring(34, 35))];
        // Locations are numbered 1 to n, so each lane is its own location.
        header.laneLocations = IntStream.rangeClosed(1, header.getNumberOfLanes()).toArray();
        header.esn = first.substring(36, 48).trim();
        header.description = first.substring(49).trim();
        applySettings(header, lines.get(1));
        applySettings(header, config);
        int startMinute = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);

        List<int[][]> intervals = new ArrayList<int[][]>();
        // Starting at index 3 skips the header, settings and headings lines.
        for (int n = 3; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("'"))
                continue;
            String[] f = line.split("\\s+");
            // The time is read from fixed positions: characters 0-1 are the hour and 3-4 the
            // minute.
            int minute = Integer.parseInt(f[0].substring(0, 2)) * 60 + Integer.parseInt(f[0].substring(3, 5));
            // floorMod wraps a time before the start into the next day. With a 06:00 start and 15
            // minute intervals, 06:30 gives interval 30 / 15 = 2. 05:45 gives (345 - 360) mod 1440
            // = 1425, so interval 95.
            int interval = Math.floorMod(minute - startMinute, 1440) / header.mainIntervalMinutes;
            int lane = Integer.parseInt(f[1]) - 1;
            // A line with too few or too many values for the header's studies is rejected, as is a
            // lane outside the header's range.
            if (lane < 0 || lane >= header.getNumberOfLanes() || f.length != 2 + header.getValuesPerLane())
                throw new IllegalArgumentException("Line " + (n + 1) + " does not match the header's lanes and studies: " + line);
            // The list grows up to the needed interval, so a skipped interval becomes a
            // zero-filled array.
            while (intervals.size() <= interval)
                intervals.add(new int[header.getNumberOfLanes()][header.getValuesPerLane()]);
            for (int v = 0; v < header.getValuesPerLane(); v++)
                intervals.get(interval)[lane][v] = Integer.parseInt(f[2 + v]);
        }
        PeekFile result = new PeekFile();
        result.header = header;
        result.counts = intervals.toArray(new int[0][][]);
        return withChannels(result, addLocationChannels);
    }
}
