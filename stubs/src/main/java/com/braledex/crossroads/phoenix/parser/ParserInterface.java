/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.HashMap;

/** A parser turns input data into values keyed "message id/field id[_@N]". */
public interface ParserInterface {

	FormatDefinition getFormatDefinition();

	HashMap<String, String> getValues();
}
