/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.HashMap;

/** A parser over values that are already keyed. */
public class HashMapParser implements ParserInterface {

	private final HashMap<String, String> values;
	private final FormatDefinition fd;

	public HashMapParser(HashMap<String, String> values, Object fieldDefinitions, boolean mapalias) {
		this(values, (FormatDefinition) null);
	}

	public HashMapParser(HashMap<String, String> values, FormatDefinition fd) {
		this.values = values;
		this.fd = fd;
	}

	public String getValue(String path) { return values.get(path); }

	public HashMap<String, String> getValues() { return new HashMap<String, String>(values); }

	public FormatDefinition getFormatDefinition() { return fd; }
}
