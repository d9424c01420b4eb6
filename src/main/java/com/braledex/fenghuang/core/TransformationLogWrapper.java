/*
 * Holds a string-to-string map with input and output format definitions. error is the only field
 * that changes after construction, and it stays null until setError is called.
 */
package com.braledex.fenghuang.core;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.HashMap;

public class TransformationLogWrapper {
	
	private HashMap<String, String> hmap;
	
	private FormatDefinition fd_input;
	
	private FormatDefinition fd_output;
	
	private String error;
	
	public TransformationLogWrapper(HashMap<String, String> hmap, FormatDefinition fd_input, FormatDefinition fd_output) {
		this.hmap = hmap;
		this.fd_input = fd_input;
		this.fd_output = fd_output;
	}
	
	public final HashMap<String, String> getHashMap() {
		return hmap;
	}

	public final FormatDefinition getInputDefinition() {
		return fd_input;
	}
	
	public final FormatDefinition getOutputDefinition() {
		return fd_output;
	}
	
	public final void setError(String error) {
		this.error = error;
	}
	
	public final String getError() {
		return error;
	}
}
