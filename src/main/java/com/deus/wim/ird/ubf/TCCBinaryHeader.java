/*
 * Plain holder for the decoded setup header: a loader fills its fields and the rest of the program
 * reads them, and it does no parsing of its own.
 */
package com.deus.wim.ird.ubf;

/**
 * The setup header, the first record of a UBF file (type 1). Payload, strings as u8 length plus
 * ASCII and dates as u16 year, u8 month, day, hour, minute, second: site id, unit type, unit
 * version, description 1, description 2, from date, to date, u8 active lanes, u8 units (0 metric,
 * 1 imperial), u8 number of record intervals and a u16 length in minutes for each, then the
 * expanded site info: info line 1, info line 2, user id, counter serial number.
 */
public class TCCBinaryHeader {
	public String siteId, unitType, creatingUnitVersionNumber, description1, description2;
	public long fromDate, toDate;
	public int numberOfActiveLanes;
	public boolean imperialUnits;
	public int numberOfDifferentRecordIntervals;
	/**
	 * One length in minutes per record interval, with numberOfDifferentRecordIntervals entries as
	 * the header lists them.
	 */
	public int[] lengthOfInterval;
	/**
	 * Created with the header so callers need no null check; its strings stay null until they are
	 * set.
	 */
	public final ExpandedSiteInfo expandedSiteInfo = new ExpandedSiteInfo();

	public static class ExpandedSiteInfo {
		public String infoLine1, infoLine2, userId, serialNumberOfCounter;
	}
}
