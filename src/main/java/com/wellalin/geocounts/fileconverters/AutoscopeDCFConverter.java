/*
 * Recognises Autoscope data collector text files and turns them into one raw traffic data file.
 * doConvert loads the file with AutoscopeFileDecoder and requires exactly one CPU and at least one
 * detector ID. outputAllDetectorsToFile then converts the decoded data with that same decoder,
 * encodes its GK header from GK_ENCODER and writes it under the CPU's ID. Converted data with no
 * tallies ends in throwNoDataFound.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.iss.AutoscopeFile;
import com.wellalin.traffic.codecs.iss.AutoscopeFileDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class AutoscopeDCFConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// The file must have at least five lines, and its first two lines must match the data
		// collector header. A file of four or fewer lines is rejected even when its header is
		// right.
		if ((lines.size() > 4) && lines.get(0).contains("Data Collector File") && lines.get(1).startsWith("Detector ID List"))
			return true;
		return false;
	}
	
	@Override
	public String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		AutoscopeFileDecoder decoder = new AutoscopeFileDecoder();
		// The same unit flag from options goes to load here and to toGC later, so both calls use
		// one unit system.
		AutoscopeFile data = decoder.load(input, options.metricOrUSCustomary, true);
		if (data.CPUs.size() != 1)
			super.throwConvertException("Data file must contain exactly one CPU", data.CPUs.size()); 
		Set<Integer> detectorIDs = data.getDetectorIDs();
		if (detectorIDs.size() == 0) super.throwNoDataFound(input);
		File outputFile = outputAllDetectorsToFile(dirToWriteData, data, decoder, options.metricOrUSCustomary);
		// A null here means the converted data had no tallies, so nothing was written.
		if (outputFile==null) super.throwNoDataFound(input);
		return outputFile.getName();
	}
	
	private File outputAllDetectorsToFile(File dirToWriteData, AutoscopeFile autoscopedata, AutoscopeFileDecoder decoder, boolean metricOrUSCustomary) throws Exception {
		RawTrafficData rawdata = decoder.toGC(autoscopedata, metricOrUSCustomary);
		if (rawdata.numberOfTallies() == 0) return null;
		rawdata.header.GK.encodeFrom(GK_ENCODER);
		// Only one CPU exists here, as doConvert checks; its ID becomes the station ID.
		String stationID = autoscopedata.CPUs.iterator().next();
		String fileName = writeGCData(rawdata, stationID, dirToWriteData);
		return new File(dirToWriteData, fileName);
	}
	
}
