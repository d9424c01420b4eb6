/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.loader;

import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.EvalDefinition;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinitionAbstract;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.OperationsDefinition;
import com.braledex.crossroads.phoenix.definitions.SourceDefinition;
import com.braledex.crossroads.phoenix.definitions.TableDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.crossroads.phoenix.parser.FormatWriter;
import com.braledex.crossroads.phoenix.parser.HashMapParser;
import com.braledex.crossroads.phoenix.parser.ParserInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads definitions relative to a config root and runs executions. A transform map file
 * (cfg_map/map_*.xml) reads:
 * {@code <Transform Name="..."><Map Name="Default"><Rule Source="ns/Field_@*" Target="ns/Field(Id)_@*" Table=""/></Map>
 * <Table Name="T"><Entry Key="P" Value="14"/></Table></Transform>}
 */
public class OperationsLoader {

	private final String root;
	private final boolean forbidalias;
	private final MessageLoader messageLoader;

	public OperationsLoader(String configRoot, boolean forbidalias) {
		this.root = configRoot.endsWith("/") ? configRoot : configRoot + "/";
		this.forbidalias = forbidalias;
		this.messageLoader = new MessageLoader(root);
	}

	public MessageLoader getMessageLoader() {
		return messageLoader;
	}

	public TransformDefinition getTransformDefinition(String relPath) throws Exception {
		File f = new File(root + relPath);
		if (!f.isFile()) {
			throw new Exception("Transform map not found: " + f.getPath());
		}
		Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
		HashMap<String, MapDefinition> maps = new HashMap<String, MapDefinition>();
		for (Element m : elements(doc, "Map")) {
			ArrayList<MapDefinitionAbstract> rules = new ArrayList<MapDefinitionAbstract>();
			for (Element r : elements(m, "Rule")) {
				SourceDefinition[] src = { new SourceDefinition(r.getAttribute("Source"), null, null, r.getAttribute("Table"), null, null, false) };
				rules.add(new EvalDefinition(src, null, new TargetDefinition(r.getAttribute("Target"), null, 0, null, null, null, false, false), null));
			}
			maps.put(m.getAttribute("Name"), new MapDefinition(m.getAttribute("Name"), rules));
		}
		HashMap<String, TableDefinition> tables = new HashMap<String, TableDefinition>();
		for (Element t : elements(doc, "Table")) {
			HashMap<String, String> entries = new HashMap<String, String>();
			for (Element e : elements(t, "Entry")) {
				entries.put(e.getAttribute("Key"), e.getAttribute("Value"));
			}
			tables.put(t.getAttribute("Name"), new TableDefinition(t.getAttribute("Name"), entries));
		}
		return new TransformDefinition(doc.getAttribute("Name"), maps, new HashMap<String, String>(), tables);
	}

	private static ArrayList<Element> elements(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** The transform maps of a cfg_map folder (every map_*.xml) or of one file, by file name. */
	public OperationsDefinition getOperationsDefinition(String path) throws Exception {
		String rel = path.startsWith(root) ? path.substring(root.length()) : path;
		HashMap<String, TransformDefinition> transforms = new HashMap<String, TransformDefinition>();
		File f = new File(root + rel);
		if (f.isDirectory()) {
			for (File m : f.listFiles((d, n) -> n.startsWith("map_") && n.endsWith(".xml"))) {
				transforms.put(m.getName(), getTransformDefinition(rel + "/" + m.getName()));
			}
		} else {
			transforms.put(f.getName(), getTransformDefinition(rel));
		}
		return new OperationsDefinition(transforms);
	}

	/** A parser for raw data; the callers hand in fixed-length formats only. */
	public ParserInterface getParser(FormatDefinition fmt, byte[] data) throws Exception {
		return new FixedLengthParser(data, fmt);
	}

	public ParserInterface getParser(FormatDefinition fmt, HashMap<String, String> values) {
		return new HashMapParser(values, fmt);
	}

	public ParserInterface getParser(HashMap<String, String> values) {
		return new HashMapParser(values, (FormatDefinition) null);
	}

	public ParserInterface getParser(HashMap<String, String> values, HashMap<String, FieldDefinition> fieldDefinitions, boolean mapalias) {
		return new HashMapParser(values, fieldDefinitions, mapalias);
	}

	/** Runs the execution and renders its output format; alias names the fields by their first alias. */
	public byte[] getBytes(OperationsExecution oe, boolean alias) throws Exception {
		return FormatWriter.write(oe.getOutputFormatDefinition(), oe.execute(), alias && !forbidalias);
	}

	/** Runs the execution and returns the output values in layout order. */
	public HashMap<String, String> getValues(OperationsExecution oe, boolean alias) throws Exception {
		return FormatWriter.layoutValues(oe.getOutputFormatDefinition(), oe.execute(), alias && !forbidalias);
	}

	/** Renders values that are already mapped, by their keys, with no transform. */
	public byte[] getBytesUnmapped(HashMap<String, MappedDefinition> values, FormatDefinition output, String type, boolean alias)
			throws Exception {
		HashMap<String, String> plain = new HashMap<String, String>();
		for (Map.Entry<String, MappedDefinition> e : values.entrySet()) {
			plain.put(e.getKey(), e.getValue() == null ? null : e.getValue().getValue());
		}
		FormatDefinition fd = new FormatDefinition(output.getId(), type, output.getMessageDefinitions(), output.getFieldDelimiter(),
				output.getStringDelimiter(), output.getRecordDelimiter(), output.getEncoding());
		return FormatWriter.write(fd, plain, alias && !forbidalias);
	}
}
