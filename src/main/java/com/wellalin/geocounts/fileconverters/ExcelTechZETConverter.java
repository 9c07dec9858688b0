/*
 * Recognises an ExcelTech ZET text report by its piezo detector banner and hands the whole
 * conversion to PiezoHitFile. The result is written under the station ID that the parsed data
 * reports.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.etg.PiezoHitFile;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/** Converts a ExcelTech ZET file to a GeoCounts .prn file. 
 *
 * **/
public class ExcelTechZETConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(final File rawfile) {
		return GenericCountFileFormat.text;
	}
	@Override
	public boolean canConvert(final String fileName, final List<String> lines) {
		// The banner may be on any line, so every line is scanned until it is found. An empty list
		// returns false.
		for (final String line : lines)
			if (line.contains("********** EXCEL - Piezo Detector"))
				return true;
		return false;
	}
	@Override
	protected String doConvert(final File input, final File outputToDir, final GeoCountsRawFileConverterOptions options, final Predicate<Object> shouldContinue) throws Exception {
		final RawTrafficDataPlusFilename gcData = PiezoHitFile.convertHitsCSV(input, "ZET");
		return super.writeGCData(gcData.data, gcData.getStationID(), outputToDir);
	}

}
