/*
 * Builds a three-row field sheet with Apache POI in a temporary folder and runs TestingRun on it
 * with that folder as output. It then loads both generated maps back to check each field.
 */
package com.braledex.fenghuang.excel2mmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TestingRun on a field sheet of two messages, the maps read back through MessageLoader. Blank
 * cells are left uncreated, so the last row is shorter than the header; an alias list ends a row.
 */
class XlsxMmapBuilderTest {

	@Test
	void twoMessagesGiveTwoMaps(@TempDir Path dir) throws Exception {
		String[][] rows = {
				{ "No", "MsgType", "DataStructure", "TrxCode", "Operation", "FieldName", "FieldType", "FieldLength", "Decimal", "Description", "DefaultValues", "Format", "Alias" },
				{ "1", "M", "BODY", "CI1234", "I", "ACCT", "A", "10", "0", "Account, main", "X", "", "ACC" },
				{ "2", "M", "BODY", "CI1234", "I", "AMT", "P", "8", "2", "Amount", "0", "mask://#######0", "T1,T2" },
				{ "3", "M", "BODY", "CI1234", "O", "BAL", "S", "15", "2", "Balance", "", "", "" } };
		Path xlsx = dir.resolve("fields.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream fos = new FileOutputStream(xlsx.toFile())) {
			Sheet sh = wb.createSheet("Fields");
			for (int r = 0; r < rows.length; r++) {
				Row row = sh.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// Empty strings create no cell, which is what leaves the last row shorter than
					// the header.
					if (!rows[r][c].isEmpty()) {
						row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			wb.write(fos);
		}
		TestingRun.main(new String[] { xlsx.toString(), dir.toString() });

		MessageLoader ml = new OperationsLoader(dir.toString(), false).getMessageLoader();
		// The Id attribute is the trimmed transaction code plus operation.
		assertTrue(Files.readString(dir.resolve("mmap_CI1234I.xml")).startsWith("<MessageMap Id=\"CI1234I\">"));
		ArrayList<FieldDefinition> in = ml.getFields("mmap_CI1234I.xml");
		assertEquals(2, in.size());
		FieldDefinition acct = in.get(0), amt = in.get(1);
		assertEquals("ACCT", acct.getId());
		// Letter types become numeric codes: A gives 21, P gives 14 and S, further below, 13.
		assertEquals(21, acct.getType());
		assertEquals(10, acct.getLength());
		assertEquals("Account, main", acct.getDescription());
		assertEquals("X", acct.getDefault());
		assertEquals("ACC", acct.getAlias().get(0));
		assertEquals("AMT", amt.getId());
		assertEquals(14, amt.getType());
		assertEquals(8, amt.getLength());
		assertEquals(2, amt.getDecimal());
		assertEquals("mask://#######0", amt.getFormat());
		// An alias cell is split on commas into a list; an empty cell yields an empty list.
		assertEquals(java.util.List.of("T1", "T2"), amt.getAlias());
		ArrayList<FieldDefinition> out = ml.getFields("mmap_CI1234O.xml");
		assertEquals(1, out.size());
		assertEquals("BAL", out.get(0).getId());
		assertEquals(13, out.get(0).getType());
		assertEquals(15, out.get(0).getLength());
		assertTrue(out.get(0).getAlias().isEmpty());
	}
}
