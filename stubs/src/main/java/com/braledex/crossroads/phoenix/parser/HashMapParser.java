/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A parser over values that are already keyed. */
public class HashMapParser implements ParserInterface {

	private final HashMap<String, String> values;
	private final FormatDefinition fd;

	/** With mapalias, a value under a field's first alias ("BODY/F1" for "BODY/FIELD1") is read as the field's. */
	public HashMapParser(HashMap<String, String> values, HashMap<String, FieldDefinition> fieldDefinitions, boolean mapalias) {
		this(new HashMap<String, String>(values), (FormatDefinition) null);
		if (mapalias && fieldDefinitions != null) {
			for (Map.Entry<String, FieldDefinition> e : fieldDefinitions.entrySet()) {
				ArrayList<String> alias = e.getValue().getAlias();
				String k = e.getKey();
				if (alias != null && alias.size() > 0 && !this.values.containsKey(k)) {
					String v = values.get(k.substring(0, k.lastIndexOf('/') + 1) + alias.get(0));
					if (v != null) {
						this.values.put(k, v);
					}
				}
			}
		}
	}

	public HashMapParser(HashMap<String, String> values, FormatDefinition fd) {
		this.values = values;
		this.fd = fd;
	}

	public String getValue(String path) { return values.get(path); }

	public HashMap<String, String> getValues() { return new HashMap<String, String>(values); }

	public FormatDefinition getFormatDefinition() { return fd; }
}
