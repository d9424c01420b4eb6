/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renders values into an output format: Fixed, XML, JSON, CSV/TXT, HttpPost, HashMap, and
 * dataset/recordset (XML rows). In XML and JSON a field id "E(A)" is attribute A of element E,
 * and an "_@N" suffix repeats the element that holds the field: the message node for a plain
 * field, E for an attribute.
 */
public final class FormatWriter {

	private static final ObjectMapper JSON = new ObjectMapper();

	private FormatWriter() {
	}

	/** One output field with its name (the first alias when alias is set) and its value. */
	private static final class Entry {
		MessageDefinition md;
		FieldDefinition fd;
		String name;
		String value;
	}

	/** The output values in layout order, keyed by message id and field id, and by output name too; absent values are left out. */
	public static LinkedHashMap<String, String> layoutValues(FormatDefinition fd, Map<String, String> values, boolean alias) {
		LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
		for (Entry e : layout(fd, values, alias, true)) {
			if (e.value != null) {
				out.put(FieldCodec.key(e.md.getId(), e.fd.getId()), e.value);
				out.put(FieldCodec.key(e.md.getId(), e.name), e.value);
			}
		}
		return out;
	}

	private static ArrayList<Entry> layout(FormatDefinition fd, Map<String, String> values, boolean alias, boolean raw) {
		ArrayList<Entry> list = new ArrayList<Entry>();
		for (MessageDefinition md : fd.getMessageDefinitions()) {
			for (FieldDefinition f : md.getFields()) {
				Entry e = new Entry();
				e.md = md;
				e.fd = f;
				e.name = f.getId();
				if (alias && f.getAlias() != null && f.getAlias().size() > 0 && f.getAlias().get(0) != null
						&& f.getAlias().get(0).length() > 0) {
					int x = e.name.lastIndexOf("_@");
					e.name = f.getAlias().get(0) + (x > 0 ? e.name.substring(x) : "");
				}
				String key = FieldCodec.key(md.getId(), f.getId());
				e.value = values.get(key);
				// a single occurrence is keyed with or without its "_@0"
				if (e.value == null && key.endsWith("_@0")) {
					e.value = values.get(key.substring(0, key.length() - 3));
				} else if (e.value == null) {
					e.value = values.get(key + "_@0");
				}
				if (e.value == null) {
					e.value = f.getDefault();
				}
				if (!raw && e.value != null && f.getType() >= 21) {
					e.value = e.value.stripTrailing();
				}
				list.add(e);
			}
		}
		return list;
	}

	public static byte[] write(FormatDefinition fd, Map<String, String> values, boolean alias) throws Exception {
		String type = fd.getType() == null ? "" : fd.getType().toLowerCase();
		Charset cs = Charset.forName(fd.getEncoding() == null ? "UTF-8" : fd.getEncoding());
		if (type.equals("fixed")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String cp = FieldCodec.charset(fd.getEncoding());
			for (Entry e : layout(fd, values, alias, true)) {
				FieldCodec.encode(out, e.value, e.fd, cp);
			}
			return out.toByteArray();
		}
		ArrayList<Entry> entries = layout(fd, values, alias, false);
		StringBuilder sb = new StringBuilder();
		switch (type) {
		case "xml":
			return xml(tree(entries), fd.getId()).getBytes(cs);
		case "json":
			return JSON.writeValueAsString(json(tree(entries))).getBytes(cs);
		case "dataset":
		case "recordset":
			return dataset(entries, type, fd.getId()).getBytes(cs);
		case "csv":
		case "txt":
			String fdl = fd.getFieldDelimiter() == null ? "," : fd.getFieldDelimiter();
			String sdl = fd.getStringDelimiter() == null ? "" : fd.getStringDelimiter();
			String rdl = fd.getRecordDelimiter() == null ? "\r\n" : fd.getRecordDelimiter();
			MessageDefinition last = null;
			for (Entry e : entries) {
				if (last != null) {
					sb.append(e.md == last ? fdl : rdl);
				}
				last = e.md;
				String v = e.value == null ? "" : e.value;
				sb.append(e.fd.getType() >= 21 && sdl.length() > 0 ? sdl + v.replace(sdl, sdl + sdl) + sdl : v);
			}
			if (last != null) {
				sb.append(rdl);
			}
			return sb.toString().getBytes(cs);
		case "httppost":
			for (Entry e : entries) {
				if (e.value != null) {
					sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.name, "UTF-8")).append('=')
							.append(URLEncoder.encode(e.value, "UTF-8"));
				}
			}
			return sb.toString().getBytes(cs);
		case "hashmap":
			for (Entry e : entries) {
				if (e.value != null) {
					sb.append(FieldCodec.key(e.md.getId(), e.name)).append('=').append(e.value).append("\r\n");
				}
			}
			return sb.toString().getBytes(cs);
		default:
			throw new Exception("Unsupported output type: " + fd.getType());
		}
	}

	/** An element: its attributes, its text, and its children by name. */
	private static final class Node {
		LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		LinkedHashMap<String, ArrayList<Node>> kids = new LinkedHashMap<String, ArrayList<Node>>();
		String text;
		boolean number, repeated;
		int occ;

		/** The child of that name and occurrence; occurrences that have no values get no element. */
		Node child(String name, int index) {
			ArrayList<Node> list = kids.computeIfAbsent(name, k -> new ArrayList<Node>());
			int i = Math.max(index, 0);
			Node n = list.stream().filter(c -> c.occ == i).findFirst().orElse(null);
			if (n == null) {
				n = new Node();
				n.occ = i;
				list.add(n);
			}
			n.repeated |= index >= 0;
			return n;
		}
	}

	private static Node tree(ArrayList<Entry> entries) {
		Node root = new Node();
		for (Entry e : entries) {
			if (e.value == null) {
				continue;
			}
			String base = e.name;
			int occ = -1;
			int x = base.lastIndexOf("_@");
			if (x > 0) {
				try {
					occ = Integer.parseInt(base.substring(x + 2));
					base = base.substring(0, x);
				} catch (NumberFormatException ex) {
				}
			}
			ArrayList<String> segs = new ArrayList<String>();
			for (String s : e.md.getId().split("/")) {
				if (s.length() > 0) {
					segs.add(s);
				}
			}
			String attr = null;
			int p = base.indexOf('(');
			if (p > 0 && base.endsWith(")")) {
				attr = base.substring(p + 1, base.length() - 1);
				base = base.substring(0, p);
			}
			segs.add(base);
			int occAt = attr != null || segs.size() == 1 ? segs.size() - 1 : segs.size() - 2;
			Node n = root;
			for (int i = 0; i < segs.size(); i++) {
				n = n.child(segs.get(i), i == occAt ? occ : -1);
			}
			if (attr != null) {
				n.attrs.put(attr, e.value);
			} else {
				n.text = e.value;
				n.number = e.fd.getType() < 21;
			}
		}
		return root;
	}

	private static String xml(Node root, String id) {
		StringBuilder sb = new StringBuilder();
		if (root.kids.size() == 1 && root.kids.values().iterator().next().size() == 1) {
			String name = root.kids.keySet().iterator().next();
			element(sb, name, root.kids.get(name).get(0));
		} else {
			element(sb, id, root);
		}
		return sb.toString();
	}

	/** Writes an element with its attributes in field order; an empty attribute is left out. */
	private static void element(StringBuilder sb, String name, Node n) {
		sb.append('<').append(name);
		n.attrs.forEach((k, v) -> {
			if (v.length() > 0) {
				sb.append(' ').append(k).append("=\"").append(escape(v).replace("\"", "&quot;")).append('"');
			}
		});
		if (n.text == null && n.kids.isEmpty() || n.text != null && n.text.length() == 0) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (n.text != null) {
			sb.append(escape(n.text));
		}
		n.kids.forEach((k, list) -> list.forEach(c -> element(sb, k, c)));
		sb.append("</").append(name).append('>');
	}

	private static String escape(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static ObjectNode json(Node n) {
		ObjectNode o = JSON.createObjectNode();
		n.attrs.forEach(o::put);
		n.kids.forEach((k, list) -> {
			if (list.size() > 1 || list.get(0).repeated) {
				ArrayNode a = o.putArray(k);
				list.forEach(c -> a.add(c.kids.isEmpty() && c.attrs.isEmpty() ? leaf(c) : json(c)));
			} else {
				Node c = list.get(0);
				o.set(k, c.kids.isEmpty() && c.attrs.isEmpty() ? leaf(c) : json(c));
			}
		});
		return o;
	}

	private static com.fasterxml.jackson.databind.JsonNode leaf(Node n) {
		if (n.number) {
			try {
				return JSON.getNodeFactory().numberNode(new BigDecimal(n.text.trim()));
			} catch (NumberFormatException ex) {
			}
		}
		return JSON.getNodeFactory().textNode(n.text);
	}

	/** One row element per message definition, a child per field. */
	private static String dataset(ArrayList<Entry> entries, String type, String id) {
		StringBuilder sb = new StringBuilder("<" + type + " id=\"" + escape(id).replace("\"", "&quot;") + "\">");
		MessageDefinition last = null;
		for (Entry e : entries) {
			if (e.md != last) {
				sb.append(last == null ? "" : "</row>").append("<row node=\"").append(escape(e.md.getId()).replace("\"", "&quot;")).append("\">");
				last = e.md;
			}
			int x = e.name.lastIndexOf("_@");
			Node f = new Node();
			f.text = e.value == null ? "" : e.value;
			element(sb, x > 0 ? e.name.substring(0, x) : e.name, f);
		}
		return sb.append(last == null ? "" : "</row>").append("</").append(type).append('>').toString();
	}
}
