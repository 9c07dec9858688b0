/*
 * The contract each format's converter meets: it makes its own options, says whether and as what
 * kind a file can be read, and converts the file. A predicate is passed to convert for whether to
 * keep going.
 */
package geocounts;

import java.io.File;
import java.util.function.Predicate;

/**
 * A converter from one vendor's raw count file to a GEOCOUNTS raw traffic data file.
 */
public interface GeoCountsRawFileConverter {
	GeoCountsRawFileConverterOptions createOptions();

	GenericCountFileFormat getGenericFormat(File file);

	boolean canConvert(File file);

	/**
	 * Converts input into dirToWriteData and returns the name of the file written there.
	 */
	String convert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception;
}
