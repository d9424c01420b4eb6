/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

/** The input path of a rule, with the lookup table its value goes through ("" for none). */
public class SourceDefinition {

	private final String path, table;

	public SourceDefinition(String path, Object reserved2, Object reserved3, String table, Object reserved5, Object reserved6,
			boolean reserved7) {
		this.path = path;
		this.table = table;
	}

	public String getPath() { return path; }
	public String getTable() { return table; }
}
