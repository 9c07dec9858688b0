/*
 * Decodes the 128-byte header with read0to128, which must run before the getters. The getters turn
 * the raw codes into mode and direction enums, and computeCountTime places each bracket on the
 * start held in the RawFmtUtils.UTC calendar.
 */
package gov.rtansw.traffic.trafficorder;

import com.wellalin.traffic.common.Compass;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

/**
 * The 128 byte header of a Trafficorder file (little-endian):
 * <pre>
 * 0   u16 unit number
 * 2   8 chars station ID (space or NUL padded)
 * 10  u16 year, u8 month, u8 day, u8 hour, u8 minute of the count start
 * 16  u8 operating mode
 * 17  u8 direction of travel (1 N, 2 NE, 3 E, 4 SE, 5 S, 6 SW, 7 W, 8 NW)
 * 18  u8 bracket length in minutes
 * 19  reserved to 128
 * </pre>
 */
public class RTCHeader {
	static final int SIZE = 128;

	public enum OperationModeGroup {
		counts(false), speeds(true);

		public final boolean hasSpeeds;

		OperationModeGroup(boolean hasSpeeds) { this.hasSpeeds = hasSpeeds; }
	}

	/**
	 * Constant order is the stored mode code 0 to 3, since getOperatingModeEnum indexes values()
	 * with it.
	 */
	public enum OperatingModeEnum {
		volume(0, OperationModeGroup.counts), axleClass(12, OperationModeGroup.counts), speed(0, OperationModeGroup.speeds), speedClass(12, OperationModeGroup.speeds);

		private final int classBins;
		public final OperationModeGroup operationModeGroup;

		OperatingModeEnum(int classBins, OperationModeGroup group) {
			this.classBins = classBins;
			this.operationModeGroup = group;
		}

		public int getClassBins() { return classBins; }

		/**
		 * Every mode returns the same system name, even the modes with no class bins.
		 */
		public String getClassSystemName() { return WKClassificationSystemName._austroads94.getName(); }
	}

	public enum DirectionCode {
		N, NE, E, SE, S, SW, W, NW;

		/**
		 * Maps by constant name to a Compass constant.
		 */
		public Compass asCompass() { return Compass.valueOf(name()); }
	}

	private int unitNumber;
	private String stationId;
	private final GregorianCalendar countStart = new GregorianCalendar(RawFmtUtils.UTC);
	private int operatingMode;
	private int direction;
	private int bracketMinutes;

	public void read0to128(byte[] data) {
		ByteBuffer bb = ByteBuffer.wrap(data, 0, SIZE).order(ByteOrder.LITTLE_ENDIAN);
		unitNumber = bb.getShort(0) & 0xFFFF;
		// NUL padding becomes spaces so trim strips it along with the space padding.
		stationId = new String(data, 2, 8, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
		// Clearing drops seconds and milliseconds from an earlier read; the stored month is
		// 1-based while Calendar months start at 0.
		countStart.clear();
		countStart.set(bb.getShort(10) & 0xFFFF, (data[12] & 0xFF) - 1, data[13] & 0xFF, data[14] & 0xFF, data[15] & 0xFF);
		operatingMode = data[16] & 0xFF;
		direction = data[17] & 0xFF;
		bracketMinutes = data[18] & 0xFF;
	}

	/**
	 * Returns a copy, so callers cannot shift the start that computeCountTime uses.
	 */
	public GregorianCalendar getCountStartDate() { return (GregorianCalendar) countStart.clone(); }
	public int getUnitNumber() { return unitNumber; }
	public String getStationId() { return stationId; }
	/**
	 * An unread header gives volume; codes above 3 throw.
	 */
	public OperatingModeEnum getOperatingModeEnum() { return OperatingModeEnum.values()[operatingMode]; }
	/**
	 * Code 1 maps to N and 8 to NW; 0 or anything above 8 throws ArrayIndexOutOfBoundsException.
	 */
	public DirectionCode getDirectionCode() { return DirectionCode.values()[direction - 1]; }
	public int getBracketMinutes() { return bracketMinutes; }

	/** Start of the bracket with the given index. */
	public long computeCountTime(int bracketIndex) {
		// Bracket 3 of 15-minute brackets starts 3 * 15 * 60000 = 2,700,000 ms, 45 minutes, after
		// the count start.
		return countStart.getTimeInMillis() + bracketIndex * bracketMinutes * 60000L;
	}
}
