/*
 * Converts .csv exports whose first line starts with "Data File" into the generic text format. The
 * decoder loads the file, builds the traffic data, and derives the output filename from the file
 * header. The data is then written into the output directory, and the written file's name is
 * returned.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.ird.IRDAICountDecoder;
import com.wellalin.traffic.codecs.ird.IRDAICountPVRFile;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class IRDAICountConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.delimited;
	}

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// && short-circuits, so an empty line list returns false before get(0) is reached.
		return fileName.toLowerCase().endsWith(".csv") &&
				lines.size()>0 &&
				lines.get(0).startsWith("Data File");
	}

	@Override
	protected String doConvert(File input, File dirToWriteData,
			GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		IRDAICountDecoder decoder = new IRDAICountDecoder();
		IRDAICountPVRFile file = decoder.load(input);
		
		RawTrafficData rtd = decoder.toGCF(file);
		RawTrafficDataFilename fileName = decoder.toGCFileName(file.header);
		
		File result = new File(dirToWriteData,fileName.toString());
		RawTrafficDataFileTXTEncoder.writeData(result, rtd);
		return result.getName();
	}

}
