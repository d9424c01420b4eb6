/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.HashMap;

/** A code lookup table; a value not in the table passes unchanged. */
public class TableDefinition {

	private final String name;
	private final HashMap<String, String> table;

	public TableDefinition(String name, HashMap<String, String> table) {
		this.name = name;
		this.table = table;
	}

	public String lookup(String value) {
		return value != null && table.containsKey(value.trim()) ? table.get(value.trim()) : value;
	}
}
