/*
 * Wraps a POI Workbook read from a file or from bytes in memory, and hands out WorkSheet wrappers
 * for its sheets.
 */
package com.wellalin.traffic.thirdparty.ms;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * An Excel workbook (.xls or .xlsx), opened with Apache POI.
 */
public class Spreadsheet {

	private final Workbook workbook;

	private Spreadsheet(Workbook workbook) {
		this.workbook = workbook;
	}

	public static Spreadsheet create(byte[] data) throws Exception {
		return new Spreadsheet(WorkbookFactory.create(new ByteArrayInputStream(data)));
	}

	public static Spreadsheet create(File file) throws Exception {
		// Opened read-only unless the caller asks otherwise.
		return create(file, true);
	}

	public static Spreadsheet create(File file, boolean readOnly) throws Exception {
		// No password is passed to the factory.
		return new Spreadsheet(WorkbookFactory.create(file, null, readOnly));
	}

	/**
	 * @return the sheet with this name, or null when the workbook has none.
	 */
	public WorkSheet getSheet(String name) {
		Sheet sheet = workbook.getSheet(name);
		return sheet == null ? null : new WorkSheet(sheet);
	}

	public WorkSheet getSheet(int index) {
		// Unlike the lookup by name, this passes the index to POI unchecked, and each call makes a
		// new wrapper.
		return new WorkSheet(workbook.getSheetAt(index));
	}

	public int getNumberOfSheets() {
		return workbook.getNumberOfSheets();
	}

	/** Releases the workbook; a failure to release it is of no consequence to a reader. */
	public void close() {
		try {
			workbook.close();
		} catch (IOException e) {
			// nothing was written, so nothing is lost
		}
	}
}
