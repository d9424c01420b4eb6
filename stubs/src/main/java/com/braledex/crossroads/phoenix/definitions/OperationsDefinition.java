/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.HashMap;

/** The transform definitions of a cfg_map folder or file, by file name. */
public class OperationsDefinition {

	private final HashMap<String, TransformDefinition> transforms;

	public OperationsDefinition(HashMap<String, TransformDefinition> transforms) {
		this.transforms = transforms;
	}

	public HashMap<String, TransformDefinition> getTransformDefinitions() { return transforms; }
}
