/*
 * Decodes an intersection workbook using the midblock decoder's reading code, so both report types
 * share one layout. canInterpret and load each keep the open spreadsheet in a field. close must be
 * called to release it.
 */
package com.wellalin.traffic.codecs.deltasoftwaresolutions;

import com.wellalin.traffic.thirdparty.ms.Spreadsheet;

import java.io.File;

/**
 * Reads an intersection report workbook: a Report Info sheet whose "Report Type" is "Intersection",
 * and one sheet per approach direction, both laid out as in a midblock report (see
 * TMCExcelDeltaMidblockReportDecoder).
 */
public class TMCExcelDeltaIntersectionReportDecoder {

	public static class DeltaSS_TMC_Data extends TMCExcelDeltaMidblockReportDecoder.DeltaSS_Data {
	}

	private Spreadsheet ss;

	public boolean canInterpret(byte[] data) {
		try {
			// The workbook stays open in ss after the check, until close is called.
			ss = Spreadsheet.create(data);
			return TMCExcelDeltaMidblockReportDecoder.DSS_Header.isReportType(ss, "Intersection");
		} catch (Exception e) {
			return false;
		}
	}

	public DeltaSS_TMC_Data load(File input) throws Exception {
		ss = Spreadsheet.create(input, true);
		DeltaSS_TMC_Data result = new DeltaSS_TMC_Data();
		// The result is a DeltaSS_Data subclass, so the shared read fills it exactly as it fills a
		// midblock report.
		TMCExcelDeltaMidblockReportDecoder.read(ss, result);
		return result;
	}

	public void close() {
		if (ss != null) ss.close();
		ss = null;
	}
}
