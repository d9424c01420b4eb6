/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads delimited records: the i-th column of row r is the i-th field of the format's first
 * message, keyed "message id/field id_@r", trimmed; a missing column is "".
 */
public class CSVParser implements ParserInterface {

	private final FormatDefinition fd;
	private final HashMap<String, String> values = new HashMap<String, String>();
	private int rows;

	public CSVParser(byte[] csv, FormatDefinition fd) {
		this.fd = fd;
		String fdl = fd.getFieldDelimiter() == null ? "," : fd.getFieldDelimiter();
		String sdl = fd.getStringDelimiter() == null ? "\"" : fd.getStringDelimiter();
		String rdl = fd.getRecordDelimiter() == null ? "\r\n" : fd.getRecordDelimiter();
		String text = new String(csv, Charset.forName(fd.getEncoding() == null ? "UTF-8" : fd.getEncoding()));
		if (rdl.equals("\r\n")) {
			text = text.replace("\r\n", "\n");
			rdl = "\n";
		}
		MessageDefinition md = fd.getMessageDefinitions().get(0);
		ArrayList<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			if (text.startsWith(sdl, i)) {
				if (quoted && text.startsWith(sdl, i + sdl.length())) {
					cell.append(sdl);
					i += 2 * sdl.length() - 1;
				} else {
					quoted = !quoted;
					i += sdl.length() - 1;
				}
			} else if (!quoted && text.startsWith(fdl, i)) {
				row.add(cell.toString().trim());
				cell.setLength(0);
				i += fdl.length() - 1;
			} else if (!quoted && text.startsWith(rdl, i)) {
				row.add(cell.toString().trim());
				cell.setLength(0);
				addRow(md, row);
				i += rdl.length() - 1;
			} else {
				cell.append(text.charAt(i));
			}
		}
		if (cell.toString().trim().length() > 0 || !row.isEmpty()) {
			row.add(cell.toString().trim());
			addRow(md, row);
		}
	}

	private void addRow(MessageDefinition md, ArrayList<String> row) {
		ArrayList<FieldDefinition> fields = md.getFields();
		for (int i = 0; i < fields.size(); i++) {
			values.put(FieldCodec.key(md.getId(), fields.get(i).getId()) + "_@" + rows, i < row.size() ? row.get(i) : "");
		}
		rows++;
		row.clear();
	}

	/** The number of rows read. */
	public int getOccurrenceCount(String node) { return rows; }

	public String getValue(String key) { return values.get(key); }

	public HashMap<String, String> getValues() { return new HashMap<String, String>(values); }

	public FormatDefinition getFormatDefinition() { return fd; }
}
