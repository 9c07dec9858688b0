/*
 * A plain holder with public fields and no checks; each of the two booleans reads true for the
 * first named choice and false for the second.
 */
package geocounts;

/**
 * Describes one format: who makes the equipment, what the format is, and what its converter writes.
 */
public class GeoCountsRawFileConverterInfo {
	public String manufacturer;
	public String description;
	public String version;
	/** True for count data, false for geolocation data. */
	public boolean count_Or_GeoLoc;
	/** True when the converter writes one file, false when it writes a zip of several. */
	public boolean outputSingle_Or_Zipped;
}
