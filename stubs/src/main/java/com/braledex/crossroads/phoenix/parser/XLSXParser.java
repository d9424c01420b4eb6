/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads a workbook sheet through Apache POI as CSV text: comma-separated, CRLF-terminated, every
 * line as wide as the widest row (blank cells empty), a cell double-quoted only where it holds a
 * comma, a quote or a line break.
 */
public class XLSXParser {

	private final String file;

	public XLSXParser(String xlsxFile) {
		this.file = xlsxFile;
	}

	/** The named sheet, or the first one when sheet is null. */
	public byte[] getCSVAsByteArray(String sheet) throws Exception {
		StringBuilder sb = new StringBuilder();
		DataFormatter formatter = new DataFormatter();
		try (Workbook wb = WorkbookFactory.create(new File(file), null, true)) {
			Sheet sh = sheet == null ? wb.getSheetAt(0) : wb.getSheet(sheet);
			if (sh == null) {
				throw new Exception("Sheet not found: " + sheet);
			}
			int width = 0;
			for (Row row : sh) {
				width = Math.max(width, row.getLastCellNum());
			}
			for (int r = 0; r <= sh.getLastRowNum(); r++) {
				Row row = sh.getRow(r);
				for (int c = 0; c < width; c++) {
					String v = row == null || row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c));
					boolean quote = v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r");
					sb.append(c > 0 ? "," : "").append(quote ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
				}
				sb.append("\r\n");
			}
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
