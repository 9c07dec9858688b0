/*
 * Parses one summary line into a start time, a lane, a period length and per-class counts.
 */
package com.deus.wim.mikros;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.Arrays;

/**
 * The counts of one lane over one period of a Mikros XTX file:
 *
 * <pre>
 * S;start (yyyy-MM-dd HH:mm);lane (from 1);minutes;count of each class from class 0 (separated by spaces)
 * </pre>
 */
public class MikrosXTXSummaryRecord {
    public final long start;
    public final int lane, minutes;
    private final int[] classCounts;

    MikrosXTXSummaryRecord(String[] f) throws Exception {
        start = RawFmtUtils.simpleDateFormat("yyyy-MM-dd HH:mm").parse(f[1].trim()).getTime();
        lane = Integer.parseInt(f[2].trim());
        minutes = Integer.parseInt(f[3].trim());
        // Runs of whitespace are collapsed to single spaces first, so "5  10 3" splits into three
        // counts.
        classCounts = RawFmtUtils.splitInt(f[4].trim().replaceAll("\\s+", " "), ' ');
    }

    /** The count of each class from class 0 (unclassified), or from class 1 when fromClass1. */
    public int[] getVehicleClasses(boolean fromClass1) {
        // Both branches return a new array, so callers cannot change the stored counts; for counts
        // 5 10 3, fromClass1 gives 10 3.
        return fromClass1 ? Arrays.copyOfRange(classCounts, 1, classCounts.length) : classCounts.clone();
    }
}
