/*
 * Declares what a host calls to list export format keys, fetch a format's GeoCountsExportInfo, and
 * create a single-file or multi-file exporter by key. Both exporter kinds expose their info and
 * are started through init with a template path.
 */
package geocounts.gcf.export;

import java.util.Set;

/**
 * What the host program calls to list export formats and create exporters: single exporters write
 * one GEOCOUNTS file out, multi exporters several together.
 */
public interface GeoCountsExportFactory {
	interface GeoCountsExportSingle {
		GeoCountsExportInfo getInfo();

		/** Starts the exporter from a template file. */
		void init(String templatePath) throws Exception;
	}

	interface GeoCountsExportMulti {
		GeoCountsExportInfo getInfo();

		void init(String templatePath) throws Exception;
	}

	Set<String> getFormatKeys(boolean singleOrMulti);

	GeoCountsExportInfo getInfo(String formatKey) throws Exception;

	GeoCountsExportSingle newExportSingle(String formatKey) throws Exception;

	GeoCountsExportMulti newExportMulti(String formatKey) throws Exception;
}
