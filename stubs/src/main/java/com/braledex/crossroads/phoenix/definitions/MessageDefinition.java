/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.ArrayList;

/** An ordered list of fields under a node path such as SIBS/APP. */
public class MessageDefinition {

	private final String id;
	private final OccurrenceDefinition occurrence;
	private final ArrayList<FieldDefinition> fields;

	public MessageDefinition(String id, OccurrenceDefinition occurrence, ArrayList<FieldDefinition> fields, Object reserved) {
		this.id = id;
		this.occurrence = occurrence;
		this.fields = fields;
	}

	/** The node path; "" when none was given. */
	public String getId() { return id == null ? "" : id; }

	public ArrayList<FieldDefinition> getFields() { return fields; }

	public FieldDefinition getField(String fieldId) {
		for (FieldDefinition fd : fields) {
			if (fd.getId().equals(fieldId)) {
				return fd;
			}
		}
		return null;
	}

	/** The byte length of the fixed layout: the sum of the field lengths. */
	public int getDeclaredLength() {
		int total = 0;
		for (FieldDefinition fd : fields) {
			total += fd.getLength();
		}
		return total;
	}
}
