/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads an XML document into values keyed by element path from the root ("SIBS/APP/I13TRCD"); an
 * attribute A of element E is "E(A)". Where an element repeats among its siblings, the fields
 * inside the i-th one carry "_@i", as FormatWriter writes them.
 */
public class XMLParser implements ParserInterface {

	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
	public XMLParser(byte[] xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
				.getDocumentElement();
		walk(root, root.getTagName(), "");
	}

	private void walk(Element e, String path, String suffix) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			values.put(path + "(" + attrs.item(i).getNodeName() + ")" + suffix, attrs.item(i).getNodeValue());
		}
		HashMap<String, Integer> count = new HashMap<String, Integer>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				count.merge(((Element) c).getTagName(), 1, Integer::sum);
			}
		}
		if (count.isEmpty()) {
			if (attrs.getLength() == 0 || e.getTextContent().trim().length() > 0) {
				values.put(path + suffix, e.getTextContent());
			}
			return;
		}
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				String name = ((Element) c).getTagName();
				int i = index.merge(name, 1, Integer::sum) - 1;
				walk((Element) c, path + "/" + name, count.get(name) > 1 ? "_@" + i : suffix);
			}
		}
	}

	public String getValue(String path) { return values.get(path); }

	public HashMap<String, String> getValues() { return new HashMap<String, String>(values); }

	/** None: the document itself gives the paths. */
	public FormatDefinition getFormatDefinition() { return null; }
}
