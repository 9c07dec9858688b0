package com.wellalin.traffic.codecs.deltasoftwaresolutions;

import com.wellalin.traffic.thirdparty.ms.Spreadsheet;

import java.io.File;

/**
 * Reads the Report Info sheet of an intersection report workbook: the same sheet a midblock report
 * opens with (see TMCExcelDeltaMidblockReportDecoder), whose "Report Type" is "Intersection".
 */
public class TMCExcelDeltaIntersectionReportDecoder {

	public static class DeltaSS_TMC_Header extends TMCExcelDeltaMidblockReportDecoder.DSS_Header {
		public int numberOfClasses() {
			return numberOfClasses;
		}
	}

	public static class DeltaSS_TMC_Data {
		public final DeltaSS_TMC_Header header = new DeltaSS_TMC_Header();
	}

	private Spreadsheet ss;

	public boolean canInterpret(byte[] data) {
		try {
			ss = Spreadsheet.create(data);
			return TMCExcelDeltaMidblockReportDecoder.DSS_Header.isReportType(ss, "Intersection");
		} catch (Exception e) {
			return false;
		}
	}

	public DeltaSS_TMC_Data load(File input) throws Exception {
		ss = Spreadsheet.create(input, true);
		DeltaSS_TMC_Data result = new DeltaSS_TMC_Data();
		TMCExcelDeltaMidblockReportDecoder.DSS_Header.read(ss.getSheet(TMCExcelDeltaMidblockReportDecoder.REPORT_INFO), result.header);
		return result;
	}

	public void close() {
		if (ss != null) ss.close();
		ss = null;
	}
}
