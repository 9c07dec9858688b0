/*
 * Writes small Apache POI workbooks for the Excel converter tests and finds tallies in their
 * results. workbook walks its arguments in order: a String opens a new sheet, and each Object[]
 * adds the next row of that sheet. A sheet name must therefore come before any row, or the row has
 * no sheet to go into.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleTallyRec;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.LocalTime;

/** Builds the small workbooks the Excel converter tests read. */
class ExcelTestSupport {

	/** The first tally of the channel and sub-period (from 1 within its hour), or null. */
	static VehicleTallyRec tally(RawTrafficData d, int channel, int period) {
		// Scans the tallies in order, so when there are duplicates the earliest match wins.
		for (VehicleTallyRec t : d.tallies())
			if (t.channelID == channel && t.period == period) return t;
		return null;
	}

	/** A date cell. */
	static LocalDateTime at(String isoDateTime) {
		return LocalDateTime.parse(isoDateTime);
	}

	/** A time-of-day cell. */
	static LocalTime time(String hhmm) {
		return LocalTime.parse(hhmm);
	}

	/**
	 * Writes a workbook (.xls when the name ends so, else .xlsx): a sheet name, then that sheet's
	 * rows from row 1 (Object[] of String, Number, LocalDateTime, LocalTime or null), then the next
	 * sheet name, and so on.
	 */
	static File workbook(File dir, String name, Object... sheetsAndRows) throws Exception {
		File f = new File(dir, name);
		// A name ending in .xls gives the binary HSSF format and anything else gives XSSF.
		// try-with-resources closes both the workbook and the stream even when writing fails.
		try (Workbook wb = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			// One date style and one time style per workbook, shared by every cell of that kind,
			// so those cells display as dates and times.
			CellStyle dates = wb.createCellStyle(), times = wb.createCellStyle();
			dates.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
			times.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("hh:mm"));
			Sheet sheet = null;
			for (Object o : sheetsAndRows) {
				if (o instanceof String) {
					sheet = wb.createSheet((String) o);
					continue;
				}
				// An empty sheet starts at row 0 whatever getLastRowNum reports for it. Later rows
				// go after the last one, so an empty Object[] still leaves a blank spacer row.
				Row row = sheet.createRow(sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1);
				Object[] values = (Object[]) o;
				for (int c = 0; c < values.length; c++) {
					// Null leaves the cell unset, so that column stays blank in the row.
					if (values[c] == null) continue;
					Cell cell = row.createCell(c);
					// Every number is stored as a double.
					if (values[c] instanceof Number) cell.setCellValue(((Number) values[c]).doubleValue());
					else if (values[c] instanceof LocalDateTime) {
						cell.setCellValue((LocalDateTime) values[c]);
						cell.setCellStyle(dates);
					} else if (values[c] instanceof LocalTime) {
						// A time of day is stored as a fraction of a day: 07:00 is 25 200 / 86 400
						// = 0.2917.
						cell.setCellValue(((LocalTime) values[c]).toSecondOfDay() / 86400d);
						cell.setCellStyle(times);
					} else cell.setCellValue(values[c].toString());
				}
			}
			wb.write(out);
		}
		return f;
	}
}
