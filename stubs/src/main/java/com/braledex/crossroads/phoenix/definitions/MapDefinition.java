/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.ArrayList;

/** A named list of rules. */
public class MapDefinition {

	private final String name;
	private final ArrayList<MapDefinitionAbstract> rules;

	public MapDefinition(String name, ArrayList<MapDefinitionAbstract> rules) {
		this.name = name;
		this.rules = rules;
	}

	public ArrayList<MapDefinitionAbstract> getRules() { return rules; }
}
