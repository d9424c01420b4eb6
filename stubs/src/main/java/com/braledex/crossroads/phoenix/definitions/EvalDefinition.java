/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

/** One source to target rule. */
public class EvalDefinition extends MapDefinitionAbstract {

	private final SourceDefinition[] sources;
	private final TargetDefinition target;

	public EvalDefinition(SourceDefinition[] sources, Object reserved2, TargetDefinition target, Object reserved4) {
		this.sources = sources;
		this.target = target;
	}

	public SourceDefinition[] getSources() { return sources; }
	public TargetDefinition getTarget() { return target; }
}
