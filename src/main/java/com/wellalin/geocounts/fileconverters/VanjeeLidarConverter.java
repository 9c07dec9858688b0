/*
 * Accepts text files whose first line MLFFVehicleInfoDecoder matches and converts them through
 * that decoder, passing the options' station ID and description and returning the written file's
 * name.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.vanjee.MLFFVehicleInfoDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class VanjeeLidarConverter extends AbstractTrafficFileConverter {
	public static class VanjeeLidarConverterOptions extends GeoCountsRawFileConverterOptions {
		/**
		 * Defaults unless changed; VanjeeLidarSimpleConverter reuses this options class.
		 */
		public String stationID = "test";
		public String description = "Test Site";
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// An empty list makes get(0) throw instead of returning false.
		String firstLine = lines.get(0);
		return MLFFVehicleInfoDecoder.matches(firstLine);
	}

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text;
	}

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		return new VanjeeLidarConverterOptions();
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		// Options of any other type make this cast throw ClassCastException.
		VanjeeLidarConverterOptions opts = (VanjeeLidarConverterOptions) options;
		MLFFVehicleInfoDecoder d = new MLFFVehicleInfoDecoder();
		return d.convert(input, opts.stationID, opts.description, dirToWriteData).getName();
	}
}
