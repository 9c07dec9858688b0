/*
 * Pairs one file's data with the name it is written under; the constructors chain down to the
 * two-argument one, making empty data or a blank name when none is given.
 */
package geocounts.traffic.formats;

/**
 * Converted data together with the file name it should be written under.
 */
public class RawTrafficDataPlusFilename {
	public final RawTrafficData data;
	public final RawTrafficDataFilename fileName;

	/** Empty data with a file name still to be filled in. */
	public RawTrafficDataPlusFilename() {
		this(new RawTrafficData());
	}

	/** The data with a file name still to be filled in. */
	public RawTrafficDataPlusFilename(RawTrafficData data) {
		this(data, new RawTrafficDataFilename());
	}

	public RawTrafficDataPlusFilename(RawTrafficData data, RawTrafficDataFilename fileName) {
		this.data = data;
		this.fileName = fileName;
	}

	public RawTrafficDataHeader header() {
		return data.header;
	}

	public String getStationID() {
		// Taken from the file name, not from the header's SI, and null until a station ID is set
		// on the name.
		return fileName.getStationID();
	}
}
