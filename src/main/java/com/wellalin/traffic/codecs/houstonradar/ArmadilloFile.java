/*
 * Holds the vehicles parsed from one Armadillo log, and the direction of each channel as
 * ArmadilloDecoder assigned it. A channel number n maps to entry n - 1 of channelDirections.
 */
package com.wellalin.traffic.codecs.houstonradar;

import com.wellalin.traffic.common.Compass;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An Armadillo tracker log: its vehicles, with one channel per direction the vehicles went in,
 * numbered 1, 2, … in compass order.
 */
public class ArmadilloFile {
	public final File rawFile;
	public final List<ArmadilloRecord> vehs = new ArrayList<ArmadilloRecord>();
	/** The direction of each channel, channel 1 first. */
	final List<Compass> channelDirections = new ArrayList<Compass>();

	public ArmadilloFile(File rawFile) {
		this.rawFile = rawFile;
	}

	public int size() {
		return vehs.size();
	}

	/** The start of the hour that holds the first vehicle. */
	public long getStartHour() {
		// This assumes at least one vehicle and that the first line is the earliest, and it throws
		// on an empty file.
		return RawFmtUtils.trimHour(vehs.get(0).dateTime).getTimeInMillis();
	}

	public int numberOfChannels() {
		return channelDirections.size();
	}

	/** The direction of the channel, such as "N"; channels are numbered from 1. */
	public String getChannelDescription(int channelID) {
		// channelID 1 reads list entry 0, and channel 0 or one past the last throws.
		return channelDirections.get(channelID - 1).name();
	}

	/** One vehicle: when, how fast, which class, and which way it went. */
	public static class ArmadilloRecord {
		public int channelID;
		public Calendar dateTime;
		public double speedKPH;
		public ArmadilloVehicleClassifier.ArmadilloClasses vehClass;
		/**
		 * Stays UNKNOWN unless the decoder sets a direction, which Compass.fromString may also
		 * return.
		 */
		public Compass direction = Compass.UNKNOWN;

		public Compass toCompass() {
			return direction;
		}
	}
}
