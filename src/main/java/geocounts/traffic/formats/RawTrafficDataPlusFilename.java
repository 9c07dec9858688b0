package geocounts.traffic.formats;

/**
 * Converted data together with the file name it should be written under.
 */
public class RawTrafficDataPlusFilename {
	public final RawTrafficData data;
	public final RawTrafficDataFilename filename;

	public RawTrafficDataPlusFilename(RawTrafficData data, RawTrafficDataFilename filename) {
		this.data = data;
		this.filename = filename;
	}
}
