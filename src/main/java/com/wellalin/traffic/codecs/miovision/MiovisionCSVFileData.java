/*
 * Holds what MiovisionCSVDecoder reads; the header values and class list are set there directly.
 * Which of tmd and channelBlocks is filled depends on whether the column names held movements.
 */
package com.wellalin.traffic.codecs.miovision;

import com.wellalin.traffic.processor.TurningMovementData;

import geocounts.traffic.formats.RawTrafficData;

import java.util.ArrayList;
import java.util.List;

/**
 * A Miovision CSV export: its header, and either turning movement counts (tmd) or counts by
 * direction (channelBlocks), the other being null.
 */
public class MiovisionCSVFileData {
	public final Header header = new Header();
	public TurningMovementData tmd;
	public RawTrafficData channelBlocks;
	/** The classes in the order the count arrays hold them. */
	final List<MiovisionCSVClassificationEnum> classes = new ArrayList<MiovisionCSVClassificationEnum>();

	/**
	 * The same list serves both modes; in channelBlocks it also gives the order of the class slots
	 * and their labels.
	 */
	public List<MiovisionCSVClassificationEnum> getTMDClasses() {
		return classes;
	}

	public static class Header {
		String studyName, siteCode;
		long startDateTime;

		public String getStudyName() {
			return studyName;
		}

		/** The Site Code. */
		public String getStationID() {
			return siteCode;
		}

		public long getStartDateTime() {
			return startDateTime;
		}
	}
}
