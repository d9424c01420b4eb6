/*
 * Carries one response: a byte payload and its type string, a flag for further records, a set of
 * code, key and count strings, an int count, and the input and output format definitions. The
 * single constructor sets everything. Afterwards only the payload and its type can be replaced,
 * through setData and setDataType.
 */
package com.braledex.fenghuang.core;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

public class TransformationResponseWrapper {
	
	private byte[] data;
	
	private String type;
	
	private boolean hasMoreRecord;
	
	private String respcd;
	
	private String user;
	
	private String numberRecords;
	
	private String maxAllowedRecords;
	
	private String searchKey;
	
	private String softlockKey;
	
	private String searchMethod;
	
	private String hostref;
	
	private String rtncode;
	
	private String error;
	
	private int count;
	
	private FormatDefinition fd_input;
	
	private FormatDefinition fd_output;
	
	/**
	 * Takes sixteen parameters, eleven of them Strings, several of which sit next to each other,
	 * so swapped arguments still compile; keep call sites in this order.
	 */
	public TransformationResponseWrapper(byte[] data, 
										 String type, 
										 boolean hasMoreRecord,
										 String respcd,
										 String user,
										 String numberRecords,
										 String maxAllowedRecords,
										 String searchKey,
										 String softlockKey,
										 String searchMethod,
										 String hostref,
										 String rtncode,
										 String error,
										 int count,
										 FormatDefinition fd_input,
										 FormatDefinition fd_output
			) {
		this.data = data;
		this.type = type;
		this.hasMoreRecord = hasMoreRecord;
		this.respcd = respcd;
		this.user = user;
		this.numberRecords = numberRecords;
		this.maxAllowedRecords = maxAllowedRecords;
		this.searchKey = searchKey;
		this.softlockKey = softlockKey;
		this.searchMethod = searchMethod;
		this.hostref = hostref;
		this.rtncode = rtncode;
		this.error = error;
		this.count = count;
		this.fd_input = fd_input;
		this.fd_output = fd_output;
	}
	
	/**
	 * Stores the array reference as given.
	 */
	public final void setData(byte[] data) {
		this.data = data;
	}
	
	public final byte[] getData() {
		return data;
	}
	
	public final void setDataType(String type) {
		this.type = type;
	}
	
	public final String getDataType() {
		return type;
	}
	
	public final boolean hasMoreRecord() {
		return hasMoreRecord;
	}
	
	/**
	 * Returns the respcd constructor argument, while getHostResponse returns rtncode.
	 */
	public final String getResponse() {
		return respcd;
	}
	
	public final String getUser() {
		return user;
	}
	
	/**
	 * The record counts are kept as strings exactly as passed; getRecordsCount returns the
	 * separate int count.
	 */
	public final String getNumberOfRecords() {
		return numberRecords;
	}
	
	public final String getMaxAllowedRecords() {
		return maxAllowedRecords;
	}
	
	public final String getSearchKey() {
		return searchKey;
	}

	public final String getSoftLockKey() {
		return softlockKey;
	}
	
	public final String getSearchMethod() {
		return searchMethod;
	}
	
	public final String getHostReference() {
		return hostref;
	}

	public final String getHostResponse() {
		return rtncode;
	}
	
	public final String getError() {
		return error;
	}
	
	public final int getRecordsCount() {
		return count;
	}
	
	public final FormatDefinition getInputDefinition() {
		return fd_input;
	}
	
	public final FormatDefinition getOutputDefinition() {
		return fd_output;
	}
	
}
