/*
 * Loads a Marksman 660 binary interval file into one header and a flat list of per-channel hourly
 * tallies. load checks the magic, then reads the site strings, start time and channel directions.
 * Unless only the header is wanted, it then walks hours and channels in the order the file stores
 * them. Subclasses supply the layout of the counts through readCounts. load calls it once per
 * channel per hour, with a tally already stamped with its channel and hour.
 */
package com.deus.wim.goldenriver;

import com.wellalin.traffic.common.WimnetTally;

import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Marksman 660 binary interval files. The layout is big-endian; strings are a u16 byte
 * count and modified UTF-8:
 * <pre>
 * "M660"  magic
 * string  site ID
 * string  site name
 * i64     start of the first hour (local time in milliseconds, as if UTC)
 * u8      channel count, each: u8 direction (0 unknown, 1 to 8 clockwise from north)
 * u16     hour count, each: for each channel, the counts that the subclass reads
 * </pre>
 */
public abstract class Marksman660_BinaryReader {
	public static final String MAGIC = "M660";

	/**
	 * One channel's direction byte as stored; getDir maps it through ChannelDirEnum.
	 */
	public static class Channel {
		int dirCode;

		public ChannelDirEnum getDir() {
			return ChannelDirEnum.fromCode(dirCode);
		}
	}

	public static class Header {
		String siteID, siteName;
		/**
		 * Start of the first hour in milliseconds; hour h of the file starts h hours later.
		 */
		long from;
		public Channel[] channels;

		public long getFrom() {
			return from;
		}

		public String getSiteID() {
			return siteID;
		}

		public String getSiteName() {
			return siteName;
		}

		public int numChannels() {
			return channels.length;
		}
	}

	public static class Marksman660Data {
		public final Header header = new Header();
		/** One tally per channel per hour, hour by hour. */
		public final List<WimnetTally> tlys = new ArrayList<WimnetTally>();
	}

	/** Reads one channel's counts of one hour into t. */
	protected abstract void readCounts(DataInputStream in, WimnetTally t) throws IOException;

	/**
	 * @param readTallies false reads only the header
	 */
	public Marksman660Data load(File file, boolean readTallies) throws IOException {
		// try-with-resources closes the file on both returns and on any exception.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			byte[] magic = new byte[4];
			in.readFully(magic);
			// Any other first four bytes are rejected before anything else is read; a file shorter
			// than four bytes makes readFully throw EOFException.
			if (!MAGIC.equals(new String(magic, "US-ASCII"))) {
				throw new IOException("Not a Marksman 660 binary file");
			}
			Marksman660Data result = new Marksman660Data();
			result.header.siteID = in.readUTF();
			result.header.siteName = in.readUTF();
			result.header.from = in.readLong();
			// The count byte is unsigned, so a file has 0 to 255 channels; 0 channels yields no
			// tallies even when hours follow.
			result.header.channels = new Channel[in.readUnsignedByte()];
			for (int ch = 0; ch < result.header.channels.length; ch++) {
				result.header.channels[ch] = new Channel();
				result.header.channels[ch].dirCode = in.readUnsignedByte();
			}
			// Returns right after the channel directions, so the hour count and the counts are
			// never read.
			if (!readTallies) {
				return result;
			}
			int hours = in.readUnsignedShort();
			for (int h = 0; h < hours; h++) {
				for (int ch = 0; ch < result.header.channels.length; ch++) {
					// Each tally carries the 0-based channel position, not the direction.
					WimnetTally t = new WimnetTally(ch);
					// With from at 08:00, h = 2 gives 10:00.
					t.setTime(result.header.from + h * RawFmtUtils.MSEC_IN_HOUR);
					// readCounts must consume exactly one channel-hour of bytes; any other amount
					// puts every later read out of step.
					readCounts(in, t);
					result.tlys.add(t);
				}
			}
			return result;
		}
	}
}
