/*
 * Carries one file's parse result from readFile to execute: type, parallel JSON and key lists,
 * source path and record count.
 */
package com.braledex.fenghuang.elasticsearch;

import java.util.ArrayList;

public class ESDataObject {
	private String type;
	private ArrayList<String> ajsons;
	private ArrayList<String> akeys;
	private String path;
	private int cnt;
	
	public ESDataObject(String type, ArrayList<String> ajsons, ArrayList<String> akeys, String path, int cnt) {
		this.type = type;
		this.ajsons = ajsons;
		this.akeys = akeys;
		this.path = path;
		this.cnt = cnt;
	}
	
	public final String getType() {
		return type;
	}
	
	/**
	 * Null when the file had no count element or failed to parse.
	 */
	public final ArrayList<String> getJSONData() {
		return ajsons;
	}
	
	public final ArrayList<String> getKeys() {
		return akeys;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final int getCount() {
		return cnt;
	}

}
