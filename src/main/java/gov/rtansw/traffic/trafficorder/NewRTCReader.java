/*
 * Reads a whole file into memory, fills the header from its leading RTCHeader.SIZE bytes and keeps
 * the remaining bytes as raw bracket data for RTCBracketProcessor.
 */
package gov.rtansw.traffic.trafficorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Loads Trafficorder (.rtc) files.
 */
public class NewRTCReader {

	/**
	 * Reads the header, and the bracket data after it when loadBrackets is set.
	 */
	public static RTCFile load(File input, boolean loadBrackets) throws IOException {
		byte[] bytes = Files.readAllBytes(input.toPath());
		if (bytes.length < RTCHeader.SIZE) throw new IOException("File shorter than the Trafficorder header: " + input.getName());
		RTCFile result = new RTCFile();
		result.header.read0to128(bytes);
		// Without loadBrackets, only the header is read and brackets is left as RTCFile starts it.
		if (loadBrackets) result.brackets = Arrays.copyOfRange(bytes, RTCHeader.SIZE, bytes.length);
		return result;
	}
}
