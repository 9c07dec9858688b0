/*
 * Pairs a header with raw bracket bytes, empty until set, and builds a bracket processor for the
 * header's operating mode.
 */
package gov.rtansw.traffic.trafficorder;

/**
 * A Trafficorder file: the 128 byte header and the bracket data that follows it.
 */
public class RTCFile {
	public final RTCHeader header = new RTCHeader();
	byte[] brackets = new byte[0];

	public RTCBracketProcessor getBracketProcessor() {
		return new RTCBracketProcessor(header.getOperatingModeEnum());
	}
}
