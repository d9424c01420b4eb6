/*
 * Holds the outcome of a statement in one of two shapes. The first constructor carries a query
 * flag, mapped definitions keyed by string, a field list, an occurs count and a rows flag. The
 * second carries the statement and an error message and sets isError. Fields a constructor does
 * not set keep their defaults, so callers should check isError before reading the rest.
 */
package com.braledex.fenghuang.core;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLResultWrapper {
	
	private boolean isQuery;
	
	private HashMap<String, MappedDefinition> hmap;
	
	private ArrayList<FieldDefinition> afds;
	
	private int occurs;
	
	private String stmt;
	
	private String errmsg;
	
	private boolean isError = false;
	
	private boolean isContainRows = false;
	
	public SQLResultWrapper(boolean isQuery, HashMap<String, MappedDefinition> hmap, ArrayList<FieldDefinition> afds, int occurs, boolean isContainRows) {
		this.isQuery = isQuery;
		this.hmap = hmap;
		this.afds = afds;
		this.occurs = occurs;
		this.isContainRows = isContainRows;
	}
	
	/**
	 * Leaves hmap and afds null, occurs 0, and isQuery and isContainRows false.
	 */
	public SQLResultWrapper(String stmt, String errmsg) {
		this.stmt = stmt;
		this.errmsg = errmsg;
		this.isError = true;
	}
	
	public final HashMap<String, MappedDefinition> getMappedDefinition() {
		return hmap;
	}
	
	public final ArrayList<FieldDefinition> getFields() {
		return afds;
	}
	
	public final int getOccurs() {
		return occurs;
	}
	
	public final String getStatement() {
		return stmt;
	}
	
	public final String getErrorMessage() {
		return errmsg;
	}
	
	public final boolean isQuery() {
		return isQuery;
	}
	
	public final boolean isError() {
		return isError;
	}
	
	public final boolean isContainRows() {
		return isContainRows;
	}

}
