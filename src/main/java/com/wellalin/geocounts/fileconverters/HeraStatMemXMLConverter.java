/*
 * Converts a Hera statistics XML file into the raw traffic data text format. A file is accepted
 * when its first line is an XML declaration and its second line opens a File element with
 * Type="Stat". The decoder supplies both the data and the output file name.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.ecm.HeraFile;
import com.wellalin.traffic.codecs.ecm.HeraStatMemXMLDecoder;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

public class HeraStatMemXMLConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.xml;
	}

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// Both checks below read the first two lines, so a shorter file is rejected here.
		if (lines.size() < 2) {
			return false;
		}

		// The XML declaration check ignores case, but the File element and Type checks on the
		// second line do not.
		if (!lines.get(0).toLowerCase().startsWith("<?xml ")) {
			return false;
		}
		if (!lines.get(1).startsWith("<File "))
		{
			return false;
		}
		if (! lines.get(1).contains("Type=\"Stat\""))// Type="Stat"
		{
			return false;
		}

		return true;
	}

	@Override
	protected String doConvert(File rawFile,File dirToWriteData,  GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {

		HeraFile heraFile=HeraStatMemXMLDecoder.load(rawFile);

        // The GK and producer step runs on the decoded data before it is written.
        super.setGKandProducer(heraFile.data);

		File file = new File(dirToWriteData, heraFile.fileName.toString());
		RawTrafficDataFileTXTEncoder.writeData(file, heraFile.data);
		return file.getName();
	}

}
