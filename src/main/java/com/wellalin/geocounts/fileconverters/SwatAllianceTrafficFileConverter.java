/*
 * Converts a spreadsheet report into hourly tally records and writes them as a text data file.
 * Recognition and reading of the workbook are left to SwatAllianceMidblockReportDecoder. The
 * decoded tallies are copied into a WellalinPRNData whose header the decoder data fills in. The
 * output name is built from the station ID and start date, with its file number raised until the
 * name is free.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.swatalliance.SwatAllianceMidblockReportDecoder;
import com.wellalin.traffic.codecs.swatalliance.SwatAllianceNormalTallyData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Converts Swat Alliance "Actual, Midblock Report" files to GeoCounts PRN files
 */

public class SwatAllianceTrafficFileConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.excel;
	}

	/**
	 * Can process SwatAlliance "Actual Midblock Report" Excel files
	 */
	@Override
	public boolean canConvert(String fileName, byte[] data) {
		// Any exception from opening the bytes or from the decoder means the file is rejected
		// rather than failing the scan.
		try {
			Spreadsheet ss = Spreadsheet.create(data);
			return SwatAllianceMidblockReportDecoder.canConvert(ss);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		Spreadsheet ss = Spreadsheet.create(input, true);
		SwatAllianceMidblockReportDecoder decoder = new SwatAllianceMidblockReportDecoder();
		SwatAllianceNormalTallyData wholeFile = null;
		// The decoder is closed even when load throws, and the exception still propagates to the
		// caller.
		try {
			wholeFile = decoder.load(ss);
		} finally {
			decoder.close();
		}
		WellalinPRNData prn = convertToPRN(input, wholeFile);
		RawTrafficDataFilename fileName = new RawTrafficDataFilename();
		fileName.setStationID(wholeFile.header.getStationID());
		fileName.setStartDate(RawFmtUtils.newGregorianCalendar(wholeFile.getStartDate()));
		File file = new File(dirToWriteData, fileName.toString());
		// An existing file is never overwritten: if the name with file number 0 exists, 1 is
		// tried, then 2, until the name is free.
		while (file.exists()) {
			fileName.fileID++;
			file = new File(dirToWriteData, fileName.toString());
		}
		RawTrafficDataFileTXTEncoder.writeData(file, prn);
		return file.getName();
	}

	private WellalinPRNData convertToPRN(File input, SwatAllianceNormalTallyData data) throws Exception {
		// The PRN container is created from the input name and start date; its header is then
		// filled from the decoded data, and the tallies are flattened into hourly records before
		// being added.
		WellalinPRNData result = super.createWellalinPRNData(input.getName(), data.getStartDate(), null, null);
		data.setHeader(result.header);
		List<HourlyTallyRecord> list = new ArrayList<>();
		data.toHourlyTallyRecords(list);
		result.addHTR(list);
		return result;
	}

}
