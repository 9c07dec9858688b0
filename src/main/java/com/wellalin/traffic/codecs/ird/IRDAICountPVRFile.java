/*
 * A plain holder that IRDAICountDecoder.load fills and toGCF reads: the header with site, time
 * range and lane lines, then the vehicle records in file order. Times are milliseconds. The
 * constructors are package-private, so only code in this package builds lanes and records.
 */
package com.wellalin.traffic.codecs.ird;

import java.util.ArrayList;
import java.util.List;

/**
 * An AI Count per-vehicle file: its header and one record per vehicle.
 */
public class IRDAICountPVRFile {

	public static class Header {
		public String siteId, siteName;
		public long startTime, endTime;
		/**
		 * Lane lines in file order; each becomes a channel numbered by its lane.
		 */
		public final List<Lane> lanes = new ArrayList<>();
	}

	/** A lane line: lane number, direction of travel (N, NE, E ...) and description. */
	public static class Lane {
		public final int number;
		public final String direction, description;

		Lane(int number, String direction, String description) {
			this.number = number;
			this.direction = direction;
			this.description = description;
		}
	}

	public static class Record {
		public final long time;
		public final int lane, vehicleClass;
		public final double speedKph, lengthMeters;

		Record(long time, int lane, int vehicleClass, double speedKph, double lengthMeters) {
			this.time = time;
			this.lane = lane;
			this.vehicleClass = vehicleClass;
			this.speedKph = speedKph;
			this.lengthMeters = lengthMeters;
		}
	}

	public final Header header = new Header();
	public final List<Record> records = new ArrayList<>();
}
