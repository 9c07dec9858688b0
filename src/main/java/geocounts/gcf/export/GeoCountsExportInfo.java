package geocounts.gcf.export;

/**
 * Describes one export format; each exporter hands out its own.
 */
public class GeoCountsExportInfo {
}
