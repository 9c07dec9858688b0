/*
 * Same flow as VanjeeLidarConverter but with OtherLidarDecoder, classing input as delimited rather
 * than text and reusing its options for station ID and description.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.vanjee.OtherLidarDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class VanjeeLidarSimpleConverter extends AbstractTrafficFileConverter {
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		String firstLine = lines.get(0);
		return OtherLidarDecoder.matches(firstLine);
	}

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.delimited;
	}

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		// Sharing the nested options type lets the cast in doConvert succeed on options made here.
		return new VanjeeLidarConverter.VanjeeLidarConverterOptions();
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		VanjeeLidarConverter.VanjeeLidarConverterOptions opts = (VanjeeLidarConverter.VanjeeLidarConverterOptions) options;
		OtherLidarDecoder d = new OtherLidarDecoder();
		// shouldContinue is not consulted; the decoder runs to completion.
		return d.convert(input, opts.stationID, opts.description, dirToWriteData).getName();
	}
}
