/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.common;

import java.util.ArrayList;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One node of a parsed JSON document. A leaf's path is the member names from the root joined by
 * "/"; a leaf inside the i-th element of an array gets "_@i" after its last step.
 */
public class JSONElement {

	private final String name;
	private final String path;
	private final JsonNode node;
	private final ArrayList<JSONElement> children = new ArrayList<JSONElement>();

	/**
	 * Built by JSONParser. base is the member path, suffix the "_@i" carried down from enclosing
	 * arrays; every leaf's path and value is added to leaves.
	 */
	public JSONElement(String name, String base, String suffix, JsonNode node, Map<String, String> leaves) {
		this.name = name;
		this.path = base + suffix;
		this.node = node;
		if (node.isObject()) {
			for (Map.Entry<String, JsonNode> e : node.properties()) {
				String b = base.isEmpty() ? e.getKey() : base + "/" + e.getKey();
				children.add(new JSONElement(e.getKey(), b, suffix, e.getValue(), leaves));
			}
		} else if (node.isArray()) {
			for (int i = 0; i < node.size(); i++) {
				children.add(new JSONElement(name, base, suffix + "_@" + i, node.get(i), leaves));
			}
		} else {
			leaves.putIfAbsent(path, getValue());
		}
	}

	public JSONElement getChild(int index) {
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}

	/** The object member of that name, null when absent. */
	public JSONElement getChild(String name) {
		if (node.isObject()) {
			for (JSONElement e : children) {
				if (e.name.equals(name)) {
					return e;
				}
			}
		}
		return null;
	}

	public ArrayList<JSONElement> getChildren() {
		return children;
	}

	public boolean hasChild() {
		return node.isContainerNode();
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	/** The text of a scalar; null for JSON null, objects and arrays. */
	public String getValue() {
		return node.isValueNode() && !node.isNull() ? node.asText() : null;
	}

	public boolean isString() {
		return node.isTextual();
	}

	/** The element as JSON text. */
	@Override
	public String toString() {
		return node.toString();
	}
}
