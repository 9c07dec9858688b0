/*
 * Supplies the class count that sizes each decoded row, and a classification ID that depends only
 * on a fixed ASCII name.
 */
package gov.wvdot.traffic;

/**
 * The vehicle classes of the WV DOH turning movement counts: 0 (unclassified) to 16.
 */
public class WvDOHVehicleClassifier {

	/** The ID of this classification system: the CRC-32 of its name, the same on every machine. */
	public long getGCID() {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update("WV DOH vehicle classes".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		return crc.getValue();
	}

	/** How many classes it has, 0 to 16. */
	public int getMaximum() {
		return 17;
	}
}
