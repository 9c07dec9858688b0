/*
 * Base for decoders that check whether a raw file is theirs, read its station ID and date, and
 * write aggregated files into a folder. Each instance owns one Info, which a subclass fills in to
 * describe itself. It also owns one configuration, which configure replaces and then hands to
 * configSet. Until configure is called, the subclass sees an empty configuration rather than null.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A decoder that recognises raw traffic files and aggregates them into a destination folder for a
 * station. Its info says what it is; its switches are configured with configure().
 */
public abstract class TrafficFileAggregator {

	/** What an aggregator is: key, description, vendor, kind of file, channels and switches. */
	public static class Info {
		public String key;
		public String description;
		/**
		 * Starts true and stays so unless a subclass sets it to false.
		 */
		public boolean canExtractTabularMetaData = true;
		/** Set with setVendor, setFormatAsBinary and setChannel; the host reads them. */
		public EquipmentVendor vendor;
		public boolean binary;
		/**
		 * Both stay 0 until setChannel is called.
		 */
		public int firstChannel, lastChannel;
		public final List<DecoderConfigurationSwitch> switches = new ArrayList<DecoderConfigurationSwitch>();

		public void setVendor(EquipmentVendor vendor) {
			this.vendor = vendor;
		}

		public void setFormatAsBinary() {
			binary = true;
		}

		/** The range of channel IDs the aggregator can produce. */
		public void setChannel(int first, int last) {
			firstChannel = first;
			lastChannel = last;
		}

		public void addDecoderSwitch(DecoderConfigurationSwitch s) {
			switches.add(s);
		}
	}

	/**
	 * Final, and getInfo returns this object itself, so a subclass fills it in place.
	 */
	private final Info info = new Info();
	/** The configuration in force; empty until configure is called. */
	protected DecoderConfigurationData dcd = new DecoderConfigurationData();

	public Info getInfo() {
		return info;
	}

	/** Sets the switches and configuration string the aggregator works with. */
	public void configure(DecoderConfigurationData data) throws Exception {
		// Stored before configSet runs so the subclass's hook can already read dcd; if configSet
		// throws, the new configuration stays stored.
		dcd = data;
		configSet(data);
	}

	/** 1 when the aggregator can read the file, 0 when not. */
	public abstract int isRecognized(File file);

	public abstract String getStationId(File file) throws Exception;

	public abstract long getDate(File file) throws Exception;

	/** Aggregates the file into destinationFolder; returns how many files it produced. */
	public abstract int aggregate(TrafficMonitoringStation station, File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception;

	/** Called by configure after the configuration is stored. */
	protected abstract void configSet(DecoderConfigurationData data) throws Exception;
}
