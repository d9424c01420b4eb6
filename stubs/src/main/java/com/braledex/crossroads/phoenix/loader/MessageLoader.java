/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.loader;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads message maps: {@code <MessageMap Id="..."><Field Id= Type= Length= Decimal= Description=
 * Default= Format= Alias= Encoding= .../></MessageMap>}; Alias may hold several names, comma-separated.
 */
public class MessageLoader {

	private final String root;

	MessageLoader(String root) {
		this.root = root;
	}

	/** The fields of a message map, in file order; relPath is relative to the config root. */
	public ArrayList<FieldDefinition> getFields(String relPath) throws Exception {
		File f = new File(root + relPath);
		if (!f.isFile()) {
			throw new Exception("Message map not found: " + f.getPath());
		}
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("Field");
		ArrayList<FieldDefinition> fields = new ArrayList<FieldDefinition>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			ArrayList<String> alias = new ArrayList<String>();
			for (String a : e.getAttribute("Alias").split(",")) {
				if (a.trim().length() > 0) {
					alias.add(a.trim());
				}
			}
			fields.add(new FieldDefinition("", e.getAttribute("Id").trim(), text(e, "Description"), text(e, "Default"), alias,
					number(e, "Type", 21), number(e, "Length", 0), number(e, "Decimal", 0), text(e, "Encoding"),
					text(e, "Format"), 0, null, (byte) 0, null, null, null, null, false, null));
		}
		return fields;
	}

	private static String text(Element e, String name) {
		return e.hasAttribute(name) && e.getAttribute(name).trim().length() > 0 ? e.getAttribute(name).trim() : null;
	}

	private static int number(Element e, String name, int dflt) {
		String v = text(e, name);
		return v == null ? dflt : Integer.parseInt(v);
	}
}
