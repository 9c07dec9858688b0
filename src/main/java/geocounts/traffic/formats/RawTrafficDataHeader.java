/*
 * Gathers the header sections as nested holder classes, with one final instance per section, so
 * code changes them in place rather than replacing them. The station section keys its channels by
 * ID in a sorted map, so every channel listing comes out in ID order. The copyFrom methods copy
 * section contents field by field, while objects held in lists and maps move over by reference.
 */
package geocounts.traffic.formats;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * The header of a GEOCOUNTS raw traffic data file: the file section F, the station section S, the
 * tally definition T, the vehicle definition VV, the axle definition VA and the encoder key GK.
 */
public class RawTrafficDataHeader {

	/** FV: who produced the file, and from which source files. */
	public static class ProducerVersion {
		public String producerVersion;
		public final List<String> sources = new ArrayList<String>();

		public void addSource(String source) {
			sources.add(source);
		}

		public void addSourceFile(File source) {
			// Keeps only the file's name, not its directory.
			addSource(source.getName());
		}
	}

	public static class FileSection {
		public final ProducerVersion FV = new ProducerVersion();
		/** When the file was produced, in milliseconds; 0 when unknown. */
		public long FD;
		public final UnitsUsed FU = new UnitsUsed();
		/** Errors and comments met while reading the source, or null. */
		public String FE;
		public final FileChanges FX = new FileChanges();
	}

	/** SI: the station ID. */
	public static class StationID {
		private String value;

		public void set(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public void copyFrom(StationID other) {
			value = other.value;
		}
	}

	/** SN: serial numbers of the equipment. */
	public static class SerialNumbers {
		/**
		 * Kept in the order added; duplicates are kept.
		 */
		public final List<String> values = new ArrayList<String>();

		public void add(String serial) {
			values.add(serial);
		}
	}

	/** SR: the time range the station recorded, each end 0 when unset. */
	public static class StationRange {
		private long start, end;

		/**
		 * Sets both ends at once; 0 for either leaves that end unset.
		 */
		public void set(long start, long end) {
			this.start = start;
			this.end = end;
		}

		public void setStartTime(long start) {
			this.start = start;
		}

		public void setEndTime(long end) {
			this.end = end;
		}

		public boolean hasStartTime() {
			// 0 stands for unset, so a time of exactly 0 reads as missing.
			return start != 0;
		}

		public boolean hasEndTime() {
			return end != 0;
		}

		public long getStartTime() {
			return start;
		}

		public long getEndTime() {
			return end;
		}

		/** Widens the range to hold time. */
		public void update(long time) {
			// A 0 end counts as empty, so the first update sets both ends to time and later ones
			// only widen the range.
			if (start == 0 || time < start) start = time;
			if (end == 0 || time > end) end = time;
		}
	}

	/** SG: the station's position, in decimal degrees. */
	public static class StationGeo {
		public final LatLongCoordinate point = new LatLongCoordinate();

		public void setLatLng(double[] latLng) {
			point.setLatLng(latLng);
		}
	}

	/** SZ: the station's time zone, in minutes east of UTC, and what it says about the record times. */
	public static class StationTimeZone {
		/**
		 * The flag is needed because 0 minutes is a real zone, UTC itself.
		 */
		public boolean isSet;
		public int minutes;
		public TimeZoneMeaning meaning;

		public void setFromMinutes(int minutes) {
			this.minutes = minutes;
			isSet = true;
		}
	}

	/** Some of a station's channels. */
	public static class ChannelGroup {
		/**
		 * Filled by getChannelsInToDirection with the section's own channel objects, not copies.
		 */
		public final List<ChannelData> channels = new ArrayList<ChannelData>();

		public int getNumberOfChannels() {
			return channels.size();
		}
	}

	public static class StationSection {
		public final StationID SI = new StationID();
		public final SerialNumbers SN = new SerialNumbers();
		public final StationRange SR = new StationRange();
		public final StationGeo SG = new StationGeo();
		public final StationLabels SL = new StationLabels();
		public final EquipmentRecords SE = new EquipmentRecords();
		/** The study or project the count belongs to, or null. */
		public String SA;
		public final StationTimeZone SZ = new StationTimeZone();
		/** ST: the station's name as its user gave it, or null. */
		public String ST;
		/**
		 * A TreeMap, so channel listings and searches run in ascending ID order.
		 */
		private final TreeMap<Integer, ChannelData> channels = new TreeMap<Integer, ChannelData>();

		/** Adds the channel, or returns the one already there with that ID. */
		public ChannelData addChannel(int channelID) {
			// Returning an existing entry keeps one ChannelData per ID, so a second call does not
			// lose data set after the first.
			ChannelData ch = channels.get(channelID);
			if (ch == null) {
				ch = new ChannelData(channelID);
				channels.put(channelID, ch);
			}
			return ch;
		}

		public boolean hasChannel(int channelID) {
			return channels.containsKey(channelID);
		}

		public ChannelData getChannel(int channelID) {
			return channels.get(channelID);
		}

		/** The first channel from the from direction to the to direction and lane, or null. */
		public ChannelData getChannel(ChannelDirEnum from, ChannelDirEnum to, ChannelLaneData toLane) {
			// Scans in ID order, so the lowest matching ID wins.
			for (ChannelData ch : channels.values())
				if (ch.from.getDir() == from && ch.to1.getDir() == to && ch.to1.lane.equals(toLane)) return ch;
			return null;
		}

		public void removeChannel(int channelID) {
			channels.remove(channelID);
		}

		/** Makes this section a copy of other: ID, serials, range, position, labels, equipment, study, time zone, name and channels. */
		public void copyFrom(StationSection other) {
			// The ID and the name fields are copied as given, null included.
			SI.set(other.SI.getValue());
			// Each list is cleared before adding, so the copy replaces rather than appends.
			SN.values.clear();
			SN.values.addAll(other.SN.values);
			SR.set(other.SR.getStartTime(), other.SR.getEndTime());
			SG.point.setFrom(other.SG.point);
			SL.copyFrom(other.SL);
			SE.records.clear();
			SE.records.addAll(other.SE.records);
			SA = other.SA;
			SZ.isSet = other.SZ.isSet;
			SZ.minutes = other.SZ.minutes;
			SZ.meaning = other.SZ.meaning;
			ST = other.ST;
			channels.clear();
			// The same ChannelData objects now sit in both sections, so a change made to a channel
			// through one shows through the other.
			channels.putAll(other.channels);
		}

		/** The channels in ID order. */
		public Collection<ChannelData> getAllChannels() {
			return channels.values();
		}

		public int getNumberOfChannels() {
			return channels.size();
		}

		/** The channels whose 'to' end goes in direction dir, in ID order. */
		public ChannelGroup getChannelsInToDirection(ChannelDirEnum dir) {
			ChannelGroup result = new ChannelGroup();
			for (ChannelData ch : channels.values())
				if (ch.to1.getDir() == dir) result.channels.add(ch);
			return result;
		}
	}

	/** GK: the key of the encoder that produced the file. */
	public static class EncoderKey {
		public String value;

		public void encodeFrom(String encoder) {
			// Stores the text as given.
			value = encoder;
		}
	}

	public final FileSection F = new FileSection();
	public final StationSection S = new StationSection();
	public final TallyRecordsDef T = new TallyRecordsDef();
	public final VehicleRecordsDef VV = new VehicleRecordsDef();
	public final AxleRecordsDef VA = new AxleRecordsDef();
	public final EncoderKey GK = new EncoderKey();

	public Collection<ChannelData> getAllChannels() {
		// Delegates to the station section, in ID order.
		return S.getAllChannels();
	}

	public int getNumberOfChannels() {
		// The same count as S.getNumberOfChannels, taken through the collection view.
		return S.getAllChannels().size();
	}
}
