/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

/** The output path of a rule; "_@*" stands for the occurrence of the source. */
public class TargetDefinition {

	private final String path;

	public TargetDefinition(String path, String format, int justify, String mathOperation, String encoding, Object reserved,
			boolean reserved7, boolean reserved8) {
		this.path = path;
	}

	public String getPath() { return path; }
}
