/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.ArrayList;

/** One field of a message map: id, type code, byte length, decimals and its text attributes. */
public class FieldDefinition {

	private final String nameSpace, id, description, defaultValue, encoding, format, mathOperation;
	private final ArrayList<String> alias;
	private final int type, length, decimal, justify;

	public FieldDefinition(String nameSpace, String id, String description, String defaultValue, ArrayList<String> alias,
			int type, int length, int decimal, String encoding, String format, int justify, String mathOperation,
			byte flags, Object reserved14, Object reserved15, Object reserved16, Object reserved17, boolean reserved18, Object reserved19) {
		this.nameSpace = nameSpace;
		this.id = id;
		this.description = description;
		this.defaultValue = defaultValue;
		this.alias = alias;
		this.type = type;
		this.length = length;
		this.decimal = decimal;
		this.encoding = encoding;
		this.format = format;
		this.justify = justify;
		this.mathOperation = mathOperation;
	}

	/** A copy under a new id; the original stays unchanged. */
	public FieldDefinition clone(String newId) {
		return new FieldDefinition(nameSpace, newId, description, defaultValue, alias, type, length, decimal, encoding, format,
				justify, mathOperation, (byte) 0, null, null, null, null, false, null);
	}

	public String getId() { return id; }
	public int getType() { return type; }
	public int getLength() { return length; }
	public int getDecimal() { return decimal; }
	public ArrayList<String> getAlias() { return alias; }
	public String getFormat() { return format; }
	public int getJustify() { return justify; }
	public String getMathOperation() { return mathOperation; }
	public String getEncoding() { return encoding; }
	public String getDescription() { return description; }
	public String getDefault() { return defaultValue; }
}
