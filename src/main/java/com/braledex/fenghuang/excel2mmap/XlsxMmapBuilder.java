/*
 * Reads the first sheet of a workbook as comma-separated text and parses each data row with
 * ExcelElement. generateMmap collects consecutive rows that share the same transaction code plus
 * operation, and hands a group to writeMmap when that pair changes and once more at the end.
 * writeMmap passes the group's cells as indexed values through a HashMap-to-XML transformation
 * built from MmapDefinitions. It then adds an Id attribute to the root element and writes the
 * formatted XML under the output folder.
 */
package com.braledex.fenghuang.excel2mmap;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;
import com.braledex.crossroads.phoenix.parser.HashMapParser;
import com.braledex.crossroads.phoenix.parser.XLSXParser;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Generates message maps from the first sheet of an Excel field specification: the first row is
 * the header, then one row per field (column 0 is skipped, see ExcelElement). Consecutive rows with
 * the same transaction code and operation make one message, written as
 * mmap_<transaction code><operation>.xml into the output folder.
 */
public class XlsxMmapBuilder {

	private static final String NAMESPACE = "MessageMap";

	private String xlsxFile;
	private String outpath;

	public XlsxMmapBuilder(String xlsxFile, String outpath) {
		this.xlsxFile = xlsxFile;
		// Adds a trailing slash so that writeMmap can join the folder and file names by plain
		// concatenation and the file lands inside the folder.
		this.outpath = outpath.endsWith("/") ? outpath : (outpath + "/");
	}

	public void generateMmap() throws Exception {
		// Rows come back joined by CRLF; index 0 is the header, so the loop below starts at 1.
		String[] lines = StringTools.toString(new XLSXParser(xlsxFile).getCSVAsByteArray(null)).split("\r\n");
		ArrayList<ExcelElement> rows = new ArrayList<ExcelElement>();
		for (int i = 1; i < lines.length; i++) {
			// A row whose cells are all empty is only commas, so nothing is left once they are
			// removed and the row is trimmed; it is skipped without closing the current group.
			if (lines[i].replace(",", "").trim().length() == 0) {
				continue;
			}
			ExcelElement ee = new ExcelElement();
			ee.setDataRow(lines[i]);
			// a change of transaction code or operation closes the message
			if (rows.size() > 0 && !(ee.getTrnxCode() + ee.getMsgOperation()).equals(rows.get(0).getTrnxCode() + rows.get(0).getMsgOperation())) {
				writeMmap(rows);
				rows.clear();
			}
			rows.add(ee);
		}
		// Flushes the last group; a sheet with only a header or only blank rows writes no file.
		if (rows.size() > 0) {
			writeMmap(rows);
		}
	}

	private void writeMmap(ArrayList<ExcelElement> rows) throws Exception {
		MmapDefinitions mdefs = new MmapDefinitions(NAMESPACE);
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		Object[][] columns = mdefs.getInputColumnsDescription();
		for (int i = 0; i < rows.size(); i++) {
			ExcelElement ee = rows.get(i);
			String[] row = { ee.getMsgType(), ee.getDataStructure(), ee.getTrnxCode(), ee.getMsgOperation(), ee.getFieldName(),
					ee.getFieldType(), Integer.toString(ee.getFieldLen()), ee.getFieldDecimal(), ee.getDescription(),
					ee.getDefaultValue(), ee.getFormat(), ee.getAlias() };
			for (int c = 0; c < row.length; c++) {
				// Keys have the form NAMESPACE/<input column name>_@<row index>, e.g. the field
				// name of the third row is stored under MessageMap/<name column>_@2. The row array
				// above must therefore keep the order of the input column description. Null cells
				// become empty strings.
				values.put(NAMESPACE + "/" + columns[0][c] + "_@" + i, row[c] == null ? "" : row[c].trim());
			}
		}
		// one output field per column of the output description, repeated per row
		Object[][] outColumns = mdefs.getOutputColumnsDescription();
		ArrayList<FieldDefinition> afd = new ArrayList<FieldDefinition>();
		for (int c = 0; c < outColumns[0].length; c++) {
			afd.add(new FieldDefinition(NAMESPACE, (String) outColumns[0][c], null, null, null, (Integer) outColumns[1][c],
					(Integer) outColumns[2][c], 0, null, null, 0, null, (byte) 0, null, null, null, null, false, null));
		}
		// The output message repeats the field list once per row of the group.
		mdefs.createOutputMessageDefinition(rows.size(), afd);
		FormatDefinition fd_in = new FormatDefinition(NAMESPACE, "HashMap", mdefs.getInputMsgDefinition(), null, null, null, null);
		FormatDefinition fd_out = new FormatDefinition(NAMESPACE, "XML", mdefs.getOutputMsgDefinition(), null, null, null, null);
		OperationsLoader ol = new OperationsLoader(outpath, false);
		String sxml = StringTools.toString(ol.getBytes(new OperationsExecution("excel2mmap", fd_in, fd_out,
				new HashMapParser(values, null, false), mdefs.getTransformDefinition(), null, true, false), false));
		String id = rows.get(0).getTrnxCode().trim() + rows.get(0).getMsgOperation().trim();
		// Points just past "<MessageMap": with the root at index 0, n is 0 + 10 + 1 = 11, the
		// index of '>'. The Id attribute is inserted there, giving <MessageMap Id="CI1234I">.
		int n = sxml.indexOf("<" + NAMESPACE + ">") + NAMESPACE.length() + 1;
		sxml = sxml.substring(0, n) + " Id=\"" + id + "\"" + sxml.substring(n);
		byte[] data = StringTools.toByteArray(StringTools.formatNiceXML(sxml));
		// An existing file with the same id is overwritten; try-with-resources closes the stream
		// even when the write fails.
		try (FileOutputStream fos = new FileOutputStream(outpath + "mmap_" + id + ".xml")) {
			fos.write(data);
		}
	}
}
