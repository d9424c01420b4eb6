/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.HashMap;

/** Named maps of rules and the lookup tables they use. */
public class TransformDefinition {

	private final String name;
	private final HashMap<String, MapDefinition> maps;
	private final HashMap<String, TableDefinition> tables;

	public TransformDefinition(String name, HashMap<String, MapDefinition> maps, HashMap<String, String> reserved,
			HashMap<String, TableDefinition> tables) {
		this.name = name;
		this.maps = maps;
		this.tables = tables;
	}

	public HashMap<String, MapDefinition> getMaps() { return maps; }
	public HashMap<String, TableDefinition> getTables() { return tables; }
}
