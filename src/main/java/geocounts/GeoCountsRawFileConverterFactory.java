/*
 * Each key from getFormatKeys can be handed to newConverter and getInfo.
 */
package geocounts;

import java.util.Set;

/**
 * What the host program calls to list format keys and create converters.
 */
public interface GeoCountsRawFileConverterFactory {
	Set<String> getFormatKeys();

	GeoCountsRawFileConverter newConverter(String formatKey) throws Exception;

	GeoCountsRawFileConverterInfo getInfo(String formatKey) throws Exception;
}
