/*
 * Reads cells of one POI sheet through 1-based rows and 0-based columns, turning each cell into
 * text, a number or a time. Every reader goes through cell, which treats a missing row, a missing
 * cell and a blank cell alike as empty. Every reader also goes through typeOf, so a formula reads
 * as its cached result.
 */
package com.wellalin.traffic.thirdparty.ms;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * One sheet of a Spreadsheet. Cells are addressed as (column, row): columns count from 0 (A is 0),
 * rows are numbered as Excel shows them, from 1.
 */
public class WorkSheet {

	private static final DataFormatter FORMATTER = new DataFormatter();
	private static final DateTimeFormatter ISO_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private final Sheet sheet;

	WorkSheet(Sheet sheet) {
		this.sheet = sheet;
	}

	public String getName() {
		return sheet.getSheetName();
	}

	/**
	 * @return the last row number holding a cell, or 0 for an empty sheet.
	 */
	public int getLastRow() {
		// POI counts rows from 0, so the last index plus 1 is the Excel row; an empty sheet is
		// checked separately so it always gives 0.
		return sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
	}

	private Cell cell(int col, int row) {
		Row r = row < 1 ? null : sheet.getRow(row - 1);
		if (r == null || col < 0) return null;
		Cell c = r.getCell(col);
		if (c == null || c.getCellType() == CellType.BLANK) return null;
		return c;
	}

	private static CellType typeOf(Cell c) {
		// Uses the result last computed for a formula; nothing is re-evaluated here.
		return c.getCellType() == CellType.FORMULA ? c.getCachedFormulaResultType() : c.getCellType();
	}

	/**
	 * @return the cell's text (trimmed), or null for an empty cell. Whole numbers read without a
	 * decimal point, a date cell as "yyyy-MM-dd HH:mm:ss.SSS", anything else as Excel shows it.
	 */
	public String asString(int col, int row) {
		Cell c = cell(col, row);
		if (c == null) return null;
		if (typeOf(c) == CellType.NUMERIC && !DateUtil.isCellDateFormatted(c)) {
			double d = c.getNumericCellValue();
			// The 1e15 limit keeps the value exact in a long: 42.0 reads as "42", while 42.5 and
			// 1e16 go through Double.toString.
			if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
			return Double.toString(d);
		}
		if (typeOf(c) == CellType.NUMERIC) return ISO_DATE_TIME.format(c.getLocalDateTimeCellValue());
		if (typeOf(c) == CellType.STRING) return c.getStringCellValue().trim();
		return FORMATTER.formatCellValue(c).trim();
	}

	/**
	 * @return the cell's number; text is parsed as a number. An empty cell is 0.
	 */
	public double asDouble(int col, int row) {
		Cell c = cell(col, row);
		if (c == null) return 0;
		if (typeOf(c) == CellType.NUMERIC) return c.getNumericCellValue();
		// The text is parsed after trimming, and text that is not a number throws
		// NumberFormatException.
		String s = asString(col, row);
		return s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	public long asLong(int col, int row) {
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		return Math.round(asDouble(col, row));
	}

	public int asInteger(int col, int row) {
		// The cast keeps only the low 32 bits of a value outside int range.
		return (int) asLong(col, row);
	}

	/**
	 * @return the time in a date cell, as milliseconds of local wall-clock time held as UTC; a cell
	 * holding only a time of day (a value under 1) gives the milliseconds since midnight. 0 for an
	 * empty or non-numeric cell.
	 */
	public long asTime(int col, int row) {
		Cell c = cell(col, row);
		if (c == null || typeOf(c) != CellType.NUMERIC) return 0;
		double v = c.getNumericCellValue();
		// A fraction of a day, so 0.5 gives 43200000, which is noon.
		if (v < 1) return Math.round(v * 86400000d);
		// The wall-clock time is placed in UTC, so the number carries no zone shift.
		return c.getLocalDateTimeCellValue().toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	/**
	 * @return the row of the first cell of column A reading label (ignoring case and a trailing
	 * colon), or 0 when none does; the label's value is then read from column B of that row.
	 */
	public int findLabel(String label) {
		// getLastRow is read again on each pass, and the first matching row wins.
		for (int row = 1; row <= getLastRow(); row++) {
			String s = asString(0, row);
			// asString has already trimmed the text, so only one trailing colon is stripped before
			// comparing: "Site:" matches site.
			if (s != null && s.replaceAll(":$", "").trim().equalsIgnoreCase(label)) return row;
		}
		return 0;
	}
}
