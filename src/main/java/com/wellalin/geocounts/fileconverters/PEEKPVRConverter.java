/*
 * Converts PEEK PVR files by reading them with a PEEK PVR reader and then handing the loaded data
 * to the PEEK BIN converter's record-building step. It uses the BIN converter's option type. The
 * file is written through the shared writer under the station ID the reader finds for the input
 * file. Options must come from createOptions here, or from the BIN converter, because doConvert
 * casts them to that type.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.peek.PeekFilePVR;
import com.deus.wim.peek.PeekPVRReader;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;

import java.io.File;
import java.util.function.Predicate;

/** converts PEEK PVR using the same logic as the peek bin converter
 * 
 * @see PEEKBINConverter
 */
public class PEEKPVRConverter extends AbstractTrafficFileConverter {
	
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		// PVR files are read as raw bytes, never as text lines.
		return GenericCountFileFormat.binary;
	}

	@Override
	public boolean canConvert(String fileName, byte[] data) {
		// Matches on the extension alone, ignoring case, so "SITE.PVR" is accepted without looking
		// at its bytes.
		return fileName.toLowerCase().endsWith(".pvr");
	}

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		// Reuses the BIN converter's option type so that doConvert can pass its unit,
		// channel-numbering and empty-period settings straight through; vehicle output is switched
		// on by default.
		PEEKBINConverter.PeekPRNOptions result = new PEEKBINConverter.PeekPRNOptions();
		result.includeVehicles = true;
		return result;
	}

	@Override
	public String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions opts, Predicate<Object> shouldContinue) throws Exception {

		PEEKBINConverter.PeekPRNOptions options = (PEEKBINConverter.PeekPRNOptions) opts;

		PeekPVRReader reader = new PeekPVRReader();
		// The reader keeps its default configuration when no decoder config was given.
		String decoderconfig = options.getDecoderConfig();
		if (decoderconfig != null) {
			reader.setConfig(decoderconfig);
		}

		PeekFilePVR data = reader.loadPVRFile(input, null);
		// The decoded PVR data is passed twice: its embedded PRN reader supplies the BIN-style
		// interpretation, and the whole file supplies the rest.
		WellalinPRNData gcData = PEEKBINConverter.createGeocountsFile(input.getName(), data.prnReaderForBin, data, options.metricOrUSCustomary, options.channelsStartAt_0_OR_1,options.stripLastPeriodIfNoData);
		return super.writeGCData(gcData, reader.getStationId(input), dirToWriteData);

	}

}
