/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.core;

import com.braledex.crossroads.phoenix.definitions.MappedDefinition;

import java.util.LinkedHashMap;

/** Extra output values of an execution: a constant, or the value found at a reference path. */
public class Buffer {

	private final String name;
	private final LinkedHashMap<String, MappedDefinition> entries = new LinkedHashMap<String, MappedDefinition>();

	public Buffer(String name) {
		this.name = name;
	}

	public void setBuffer(String key, MappedDefinition md) {
		entries.put(key, md);
	}

	LinkedHashMap<String, MappedDefinition> getEntries() {
		return entries;
	}
}
