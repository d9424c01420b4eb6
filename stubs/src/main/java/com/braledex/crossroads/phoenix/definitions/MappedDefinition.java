/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

/** One output value: a constant, or (with a null value) the value found at the reference path. */
public class MappedDefinition {

	private final String id, value, reference;
	private final TargetDefinition target;

	public MappedDefinition(String id, TargetDefinition target, String value, String reference) {
		this.id = id;
		this.target = target;
		this.value = value;
		this.reference = reference;
	}

	public String getId() { return id; }
	public TargetDefinition getTargetDefinition() { return target; }
	public String getValue() { return value; }
	public String getReference() { return reference; }
}
