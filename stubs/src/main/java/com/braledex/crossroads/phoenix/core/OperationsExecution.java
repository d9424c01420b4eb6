/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.core;

import com.braledex.crossroads.phoenix.definitions.EvalDefinition;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinitionAbstract;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TableDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.parser.FieldCodec;
import com.braledex.crossroads.phoenix.parser.ParserInterface;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One conversion: the parser's values go through the transform rules into the output format. A
 * rule copies a source path to a target path ("_@*" matches every occurrence and keeps its index),
 * through its lookup table when it names one; where no rule targets a key, the input value under
 * the same key is used. The extras then add their values.
 */
public class OperationsExecution {

	private final String name;
	private final FormatDefinition input, output;
	private final TransformDefinition transform;
	private final Buffer extras;
	private ParserInterface parser;

	public OperationsExecution(String name, FormatDefinition input, FormatDefinition output, ParserInterface parser,
			TransformDefinition transform, Buffer extras, boolean request, boolean log) {
		this.name = name;
		this.input = input;
		this.output = output;
		this.parser = parser;
		this.transform = transform;
		this.extras = extras;
	}

	/** A copy over the same definitions, for a new parser. */
	@Override
	public OperationsExecution clone() {
		return new OperationsExecution(name, input, output, parser, transform, extras, false, false);
	}

	public void setParser(ParserInterface parser) {
		this.parser = parser;
	}

	/** The input fields keyed "message id/field id". */
	public HashMap<String, FieldDefinition> getInputFieldDefinitions() {
		LinkedHashMap<String, FieldDefinition> fields = new LinkedHashMap<String, FieldDefinition>();
		for (MessageDefinition md : input.getMessageDefinitions()) {
			for (FieldDefinition fd : md.getFields()) {
				fields.put(FieldCodec.key(md.getId(), fd.getId()), fd);
			}
		}
		return fields;
	}

	public FormatDefinition getInputFormatDefinition() {
		return input;
	}

	public FormatDefinition getOutputFormatDefinition() {
		return output;
	}

	/** The transformed values, keyed as the output looks them up. */
	public HashMap<String, String> execute() {
		HashMap<String, String> in = parser.getValues();
		HashMap<String, String> out = new HashMap<String, String>(in);
		if (transform != null) {
			for (MapDefinition map : transform.getMaps().values()) {
				for (MapDefinitionAbstract rule : map.getRules()) {
					EvalDefinition eval = (EvalDefinition) rule;
					String source = eval.getSources()[0].getPath();
					String tableName = eval.getSources()[0].getTable();
					TableDefinition table = tableName == null || tableName.length() == 0 ? null : transform.getTables().get(tableName);
					Pattern p = Pattern.compile(Pattern.quote(source).replace("_@*", "\\E_@(\\d+)\\Q"));
					for (Map.Entry<String, String> e : in.entrySet()) {
						Matcher m = p.matcher(e.getKey());
						if (m.matches()) {
							String target = eval.getTarget().getPath();
							target = m.groupCount() > 0 ? target.replace("_@*", "_@" + m.group(1)) : target;
							out.put(target, table == null ? e.getValue() : table.lookup(e.getValue()));
						}
					}
				}
			}
		}
		if (extras != null) {
			for (Map.Entry<String, MappedDefinition> e : extras.getEntries().entrySet()) {
				MappedDefinition md = e.getValue();
				out.put(e.getKey(), md.getValue() != null ? md.getValue() : in.get(md.getReference()));
			}
		}
		return out;
	}
}
