/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import java.util.HashMap;

import com.braledex.crossroads.phoenix.common.JSONElement;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

/** Parses a JSON document into a JSONElement tree (see JSONElement for the leaf paths). */
public class JSONParser {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
			.configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

	private final JSONElement root;
	private final HashMap<String, String> leaves = new HashMap<String, String>();

	public JSONParser(byte[] json) throws Exception {
		JsonNode node = MAPPER.readTree(json);
		if (node == null || node.isMissingNode()) {
			throw new Exception("No JSON content");
		}
		root = new JSONElement(null, "", "", node, leaves);
	}

	public JSONElement getRootElement() {
		return root;
	}

	/** The value of the leaf with that path, e.g. "SIBS/APP/HDTXCD"; null when absent. */
	public String getValue(String path) {
		return leaves.get(path);
	}
}
