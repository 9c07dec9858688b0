package geocounts.gcf.export;

/**
 * Describes one export format.
 */
public class GeoCountsExportInfo {
	public String manufacturer;
	public String description;
	public String version;
}
