/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.ArrayList;

/** A named, typed list of message definitions with its delimiters and encoding. */
public class FormatDefinition {

	private final String id, type, fieldDelimiter, stringDelimiter, recordDelimiter, encoding;
	private final ArrayList<MessageDefinition> mds;

	public FormatDefinition(String id, String type, ArrayList<MessageDefinition> mds, String fieldDelimiter,
			String stringDelimiter, String recordDelimiter, String encoding) {
		this.id = id;
		this.type = type;
		this.mds = mds;
		this.fieldDelimiter = fieldDelimiter;
		this.stringDelimiter = stringDelimiter;
		this.recordDelimiter = recordDelimiter;
		this.encoding = encoding;
	}

	public ArrayList<MessageDefinition> getMessageDefinitions() { return mds; }
	public void addMessageDefinition(MessageDefinition md) { mds.add(md); }
	public String getId() { return id; }
	public String getType() { return type; }
	public String getFieldDelimiter() { return fieldDelimiter; }
	public String getStringDelimiter() { return stringDelimiter; }
	public String getRecordDelimiter() { return recordDelimiter; }
	public String getEncoding() { return encoding; }
}
