/*
 * Converts QTDF text files by decoding them into a QTDF model and letting that model fill an empty
 * PRN-style data object. The model also supplies the output file name. The converter only accepts
 * files whose name ends in "tdf" and whose first line matches the QTDF block marker.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.qtdf.QTDFBlockEnum;
import com.wellalin.traffic.codecs.qtdf.QTDFDecoder;
import com.wellalin.traffic.codecs.qtdf.QTDFile;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/** QTDF traffic data file converter
 * 
 * @see QTDFile
 * @see QTDFDecoder
 */
public class QTDFConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.text;
	}

	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		
		// An endsWith check on "tdf" with no dot also accepts names such as "xtdf", so the content
		// check below is what confirms the format.
		if (!fileName.toLowerCase().endsWith("tdf")) {//matches both .tdf and .qtdf
			return false;
		} else if (lines.size() > 1) {
			return QTDFBlockEnum.QTDF.match(lines.get(0));
		}
		return false;
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue)  throws Exception {
		RawTrafficDataPlusFilename rtdpfn = load(input);
		
		// The output name comes from the decoded data rather than from the input name.
		File result = new File(dirToWriteData, rtdpfn.fileName.toString());

		RawTrafficDataFileTXTEncoder.writeData(result, rtdpfn.data);
		
		return result.getName();
	}
	
	public RawTrafficDataPlusFilename load(File input) throws Exception {
		QTDFDecoder decoder = new QTDFDecoder();

		QTDFile f = null;
		try {
			f = decoder.load(input);
		} finally {
			// The decoder is closed even when loading throws, and in that case the exception
			// propagates before f is used.
			decoder.close();
		}
		
		//no device serial number is available
		String deviceSN = null;
		
		// The PRN data starts with time 0 and no serial or location; toGCF fills it and pairs it
		// with a file name.
		RawTrafficData rtd = super.createWellalinPRNData(input.getName(), 0, deviceSN, null);//just an empty prn file..
		return f.toGCF(rtd);
	}

}
