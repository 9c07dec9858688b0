/*
 * Accepts delimited files whose first line WIMVehicleInfoDecoder matches and lets that decoder
 * write into the output directory, returning the file name.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.vanjee.WIMVehicleInfoDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class VanjeeWIMConverter extends AbstractTrafficFileConverter {

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		return WIMVehicleInfoDecoder.matches(lines.get(0));
	}

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.delimited;
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		WIMVehicleInfoDecoder d = new WIMVehicleInfoDecoder();
		// Options are not read, so no station ID or description reaches the decoder.
		return d.convert(input,dirToWriteData).getName();
	}

}
