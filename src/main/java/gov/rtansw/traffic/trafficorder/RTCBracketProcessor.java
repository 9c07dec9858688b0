/*
 * Walks the bracket bytes as little-endian 16-bit words and builds one RTCBracketCountData per
 * bracket. The layout is chosen once, from the mode's speed flag and class bin count. A bracket
 * object is created when the first word of a bracket is read and added to the result once the
 * bracket is complete.
 */
package gov.rtansw.traffic.trafficorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the bracket data into counts, one per bracket, the way the operating mode wrote it
 * (little-endian):
 * <ul>
 * <li>modes without speeds: per bracket one u16 volume, or one u16 count per class bin;</li>
 * <li>modes with speeds: per vehicle u8 speed (km/h) and u8 class, each bracket closed by 0xFFFF.</li>
 * </ul>
 */
public class RTCBracketProcessor {
	private static final int END_OF_BRACKET = 0xFFFF;

	private final RTCHeader.OperatingModeEnum mode;

	RTCBracketProcessor(RTCHeader.OperatingModeEnum mode) {
		this.mode = mode;
	}

	public List<RTCBracketCountData> toCounts(RTCFile file) {
		ByteBuffer bb = ByteBuffer.wrap(file.brackets).order(ByteOrder.LITTLE_ENDIAN);
		boolean speeds = mode.operationModeGroup.hasSpeeds;
		int classBins = mode.getClassBins();
		List<RTCBracketCountData> result = new ArrayList<>();
		RTCBracketCountData cd = null;
		while (bb.remaining() >= 2) {
			if (cd == null) cd = new RTCBracketCountData(classBins, speeds);
			if (speeds) {
				int word = bb.getShort() & 0xFFFF;
				if (word == END_OF_BRACKET) {
					result.add(cd);
					cd = null;
					continue;
				}
				// The low byte, read first, is passed first and the high byte second; an event
				// whose second value lies outside the class bins adds to the volume only.
				SpeedClassEvent e = new SpeedClassEvent(word & 0xFF, word >> 8);
				cd.vehEvents.add(e);
				cd.volume++;
				if (cd.hasClassCounts() && e.w >= 0 && e.w < classBins) cd.classCounts[e.w]++;
			} else if (classBins > 0) {
				// A last bracket without a full set of class words is dropped.
				if (bb.remaining() < 2 * classBins) break;
				// Each word is stored and added to the volume: words 4, 0 and 2 give volume 6.
				for (int i = 0; i < classBins; i++) cd.volume += cd.classCounts[i] = bb.getShort() & 0xFFFF;
				result.add(cd);
				cd = null;
			} else {
				cd.volume = bb.getShort() & 0xFFFF;
				result.add(cd);
				cd = null;
			}
		}
		// A speed bracket still open at the end, or a single trailing byte, is not returned.
		return result;
	}
}
