/*
 * Loads an Eco-Counter CSV through its decoder and writes a GeoCounts .prn named by the file's
 * station ID. The station range runs from the file's start date-time to its last time period.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.ecocounter.EcoCounterDecoder;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/** Converts an Eco-Counter CSV file to a GeoCounts .prn file. */
public class EcocounterCSVConverter extends AbstractTrafficFileConverter {


	@Override
	public GenericCountFileFormat getGenericFormat(final File f) {
		return GenericCountFileFormat.delimited;
	}

	@Override
	public boolean canConvert(final String fileName, final List<String> lines) {
		// Only the prefix of the first line is checked. An empty list makes get(0) throw
		// IndexOutOfBoundsException instead of returning false.
		if (lines.get(0).startsWith("Date,"))
			return true; // TODO could improve by parsing headers?
		return false;
	}

	@Override
	public String doConvert(final File input, final File outputToDir, final GeoCountsRawFileConverterOptions options, final Predicate<Object> shouldContinue) throws Exception {
		final EcoCounterDecoder decoder = new EcoCounterDecoder();
		final EcoCounterDecoder.EcoCounterDataFile data = decoder.load(input);
		
		final WellalinPRNData gcData = createGeocountsFile(input.getName(), data);
		return super.writeGCData(gcData, data.stationID, outputToDir);
	}


	/**
	 * Builds the data from the file name and start time with both later arguments null, then sets
	 * the range end from the last time period.
	 */
	private WellalinPRNData createGeocountsFile(final String fileName, final EcoCounterDecoder.EcoCounterDataFile ecoFile) throws Exception {
		final WellalinPRNData data = super.createWellalinPRNData(fileName, ecoFile.getStartDateTime(), null, null);

		data.header.S.SR.setEndTime(ecoFile.getLastTimePeriod());
				
		return data;
	}


}
