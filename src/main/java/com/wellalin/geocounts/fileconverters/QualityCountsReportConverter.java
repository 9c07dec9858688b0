/*
 * Converts QualityCounts report text files, which come in a classification layout and an
 * intersection layout. Detection tries the classification decoder and then the intersection
 * decoder. canConvert uses the decoders' lenient check (false), while doConvert repeats the choice
 * with the strict check (true) before converting the lines. The station ID for the output comes
 * from the input file name, not from the report contents.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.qualitycounts.QualityCountsClassificationReportDecoder;
import com.wellalin.traffic.codecs.qualitycounts.QualityCountsIntersectionReportDecoder;
import com.wellalin.traffic.codecs.qualitycounts.QualityCountsReportDecoder;
import com.vaultagemedia.apputils.CopyUtils;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/** qualitycounts reports converter
 * 
 * auto-detects between the classification and intersection report formats
 * 
 */
public class QualityCountsReportConverter extends AbstractTrafficFileConverter {
	
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		QualityCountsReportDecoder decoder = new QualityCountsClassificationReportDecoder();
		// The lenient check lets the converter be offered files that the strict check in doConvert
		// may still reject.
		if (decoder.canInterpret(lines, false)) return true;
		
		decoder = new QualityCountsIntersectionReportDecoder();
		if (decoder.canInterpret(lines, false)) return true;
		
		return false;
	}
	
	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		
		// The whole file is loaded into memory as lines, because both decoders inspect the full
		// list.
		List<String> lines = CopyUtils.loadStrings(input, false);
		QualityCountsReportDecoder decoder = new QualityCountsClassificationReportDecoder();
		if (!decoder.canInterpret(lines, true)) {
			decoder = new QualityCountsIntersectionReportDecoder();
		}
		// Reached with the intersection decoder whenever the classification check failed, so this
		// throws only when neither layout passes the strict check.
		if (!decoder.canInterpret(lines, true)) {
			super.throwConvertException("Unable to recognize this format",input.getName());
		}
		
		RawTrafficData gcData = decoder.convertLines(lines);
		// The GK header field is encoded with GK_ENCODER after decoding, because the decoder
		// output does not set it.
		gcData.header.GK.encodeFrom(GK_ENCODER);

		RawTrafficDataFilename name = QualityCountsReportDecoder.toFilename(input.getName());
		
		return super.writeGCData(gcData, name.getStationID(), dirToWriteData);
	}


	
}
