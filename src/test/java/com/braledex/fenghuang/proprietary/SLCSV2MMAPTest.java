/*
 * Checks that SLCSV2MMAP.main turns a field layout, given either as CSV or as a named XLSX sheet,
 * into message-map XML files in an output folder, one per run of rows. Both layout forms are built
 * from the shared ROWS table and checked by the same assertFiles, so the two input paths must give
 * identical results. A third test reads a generated map back through OperationsLoader to check
 * field ids, types, lengths, decimals and aliases.
 */
package com.braledex.fenghuang.proprietary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SLCSV2MMAP run as its main is run, with the config shipped under generator/cfg. */
class SLCSV2MMAPTest {

	// header row, an MBASE input run, a one-row MBASE run of another subtype, an ABCS request and response
	static final String[][] ROWS = {
			{ "MessageType", "MessageSubType", "MessageId", "InpOut", "Field", "FieldType", "FieldLen", "FieldDec", "Description", "DefaultVal", "Format", "Encoding", "Alias" },
			{ "M", "P", "CI1234", "I", "ACCT", "A", "10", "0", "Account, main", "", "", "", "ACC" },
			{ "M", "P", "CI1234", "I", "AMT", "P", "8", "2", "Amount", "0", "mask://#######0", "", "" },
			{ "M", "X", "CI1234", "O", "ERR", "A", "4", "", "Error", "", "", "", "" },
			{ "A", "", "TX01", "I", "NAME", "CHARACTER", "30", "0", "Name", "", "", "", "" },
			{ "A", "", "TX01", "O", "RC", "INTEGER", "4", "0", "Return", "", "", "", "" } };

	/**
	 * Expected file names, kept in sorted order because assertFiles compares them with the sorted
	 * folder listing; a layout row that starts a new run needs a new entry here.
	 */
	static final String[] FILES = { "mmap_CI1234I.xml", "mmap_CI1234R.xml", "mmap_abcsrequest-tx01.xml", "mmap_abcsresponse-tx01.xml" };

	/**
	 * Writes ROWS as CRLF-ended lines and returns the path of layout.csv. Only the "Account, main"
	 * cell is quoted, because its comma would otherwise split it and shift DefaultVal, Format,
	 * Encoding and Alias one column to the right.
	 */
	static Path csv(Path dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] r : ROWS) {
			sb.append(String.join(",", r).replace("Account, main", "\"Account, main\"")).append("\r\n");
		}
		return Files.writeString(dir.resolve("layout.csv"), sb);
	}

	/**
	 * File.list returns names in no set order, so they are sorted before comparing, and the folder
	 * must hold exactly these four files. The prefix checks pin the MessageMap Id of two maps; the
	 * ABCS response gets RESPONSE-TX01, upper-cased and without the abcs part of its file name.
	 */
	static void assertFiles(Path out) throws Exception {
		String[] names = out.toFile().list();
		Arrays.sort(names);
		assertEquals(Arrays.asList(FILES), Arrays.asList(names));
		assertTrue(Files.readString(out.resolve("mmap_CI1234R.xml")).startsWith("<MessageMap Id=\"CI1234R\">"));
		assertTrue(Files.readString(out.resolve("mmap_abcsresponse-tx01.xml")).startsWith("<MessageMap Id=\"RESPONSE-TX01\">"));
	}

	@Test
	void csvLayoutGivesOneMapPerRun(@TempDir Path dir) throws Exception {
		Path out = Files.createDirectory(dir.resolve("out"));
		// Arguments are the config folder, the output folder and the layout file; generator/cfg is
		// relative, so the test must run from the project root.
		SLCSV2MMAP.main(new String[] { "generator/cfg", out.toString(), csv(dir).toString() });
		assertFiles(out);
	}

	@Test
	void xlsxLayoutFromNamedSheet(@TempDir Path dir) throws Exception {
		Path xlsx = dir.resolve("layout.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream fos = new FileOutputStream(xlsx.toFile())) {
			// A "Notes" sheet comes first and holds an "M" in A1, so reading the first sheet
			// instead of the named one would change the result.
			wb.createSheet("Notes").createRow(0).createCell(0).setCellValue("M");
			Sheet sh = wb.createSheet("Layout");
			for (int r = 0; r < ROWS.length; r++) {
				Row row = sh.createRow(r);
				for (int c = 0; c < ROWS[r].length; c++) {
					row.createCell(c).setCellValue(ROWS[r][c]);
				}
			}
			wb.write(fos);
		}
		Path out = Files.createDirectory(dir.resolve("out"));
		// The fourth argument names the sheet that holds the layout.
		SLCSV2MMAP.main(new String[] { "generator/cfg", out.toString(), xlsx.toString(), "Layout" });
		assertFiles(out);
	}

	@Test
	void generatedMapReadsBack(@TempDir Path dir) throws Exception {
		Path out = Files.createDirectory(dir.resolve("out"));
		SLCSV2MMAP.main(new String[] { "generator/cfg", out.toString(), csv(dir).toString() });
		MessageLoader ml = new OperationsLoader(out.toString(), false).getMessageLoader();
		ArrayList<FieldDefinition> f = ml.getFields("mmap_CI1234I.xml");
		assertEquals(2, f.size());
		assertEquals("ACCT", f.get(0).getId());
		// ACCT (FieldType A), AMT (P with two decimals) and RC (INTEGER) are each expected to get
		// a different numeric type code.
		assertEquals(21, f.get(0).getType());
		assertEquals(10, f.get(0).getLength());
		// The Alias column value ACC becomes the first alias, and an empty Alias gives an empty
		// list rather than null.
		assertEquals("ACC", f.get(0).getAlias().get(0));
		assertEquals("AMT", f.get(1).getId());
		assertEquals(14, f.get(1).getType());
		assertEquals(8, f.get(1).getLength());
		assertEquals(2, f.get(1).getDecimal());
		assertEquals(0, f.get(1).getAlias().size());
		assertEquals(16, ml.getFields("mmap_abcsresponse-tx01.xml").get(0).getType());
	}
}
