/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

/** The node that repeats, how often, and the header field that holds the count. */
public class OccurrenceDefinition {

	private final String node;
	private final int occurs;
	private final String occurElement;

	public OccurrenceDefinition(String node, int occurs, String occurElement) {
		this.node = node;
		this.occurs = occurs;
		this.occurElement = occurElement;
	}
}
