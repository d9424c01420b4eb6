/*
 * Holds one field of a message map, or the map itself with its fields as children.
 * initializeElement parses a fixed-column listing line into attributes, appendMsg and createMask
 * amend them, and getXML joins them into the attribute text of one XML element.
 */
package com.braledex.fenghuang.as400emulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MmapElement {
	ArrayList<MmapElement> mmapElem;
	String dirPath, mmapId, field, description, mask;
	int dataType, fieldLen, decimal=0;
	/**
	 * Keyed by attribute name; putting an existing key again keeps its first position, so output
	 * order stays field, type, length, decimal, description, then format.
	 */
	LinkedHashMap<String, String> xml;
	
	MmapElement(){
	}
	
	/**
	 * Map-level constructor; only this one creates the child list, so addElement works only on
	 * elements built here.
	 */
	MmapElement(String id, String dir){
		super();
		mmapId = id;
		mmapElem = new ArrayList<MmapElement>();
		dirPath = dir;
	}
	
	/**
	 * Needs a line of at least 66 characters: name in columns 0-12, type in 14-23, length text in
	 * 25-31 (split by Util.getFieldLength into length and decimals), description from 66 on.
	 */
	public void initializeElement(String data){
		xml = new LinkedHashMap<String, String>();
		field = data.substring(0, 13).trim();
		dataType = getFieldType(data.substring(14, 24).trim());
		int[] len = Util.getFieldLength(data.substring(25,32), dataType);
		fieldLen = len[0];
		decimal = len[1];
		description = data.substring(66).trim();
		
		xml.put("field", 		"Id=\""+ field + "\" ");
		xml.put("dataType", 	"Type=\""+ dataType + "\" ");
		xml.put("length", 		"Length=\""+ fieldLen + "\" ");
		xml.put("decimal", 		"Decimal=\""+ decimal + "\" ");
		xml.put("description", 	"Description=\""+ escape(description) + "\" ");
	}
	
	/**
	 * Adds the continuation line's text from column 66 to the description after a space;
	 * initializeElement must have run first.
	 */
	public void appendMsg(String data){
		description = description + " " + data.substring(66).trim();
		xml.put("description", "Description=\""+ escape(description) + "\" ");
	}
	
	/** The text as an XML attribute value. */
	private static String escape(String text){
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
	
	public void createMask(String line){
		if(line.trim().startsWith("*")){
			mask = "mask://"+Util.createDateTimeFormat(line.substring(1) , fieldLen , decimal);
			fieldLen = fieldLen - Util.updateFieldLength();
			xml.put("length", 		"Length=\""+ fieldLen + "\" ");
		} else {
			mask = "mask://"+Util.createEdtcde(line , fieldLen , decimal);
		}
		
		xml.put("format", "Format=\""+ mask + "\" ");
	}
	
	public String getXML(){
		Iterator<String> ite = xml.values().iterator();
		
		StringBuilder sb = new StringBuilder();
		while(ite.hasNext()){
			String val = ite.next();
			sb.append(val);
		}
		return sb.toString();
	}
	
	public int getFieldType(String fieldType){
		// Types not listed here map to 0.
		if(fieldType.equalsIgnoreCase("char") || fieldType.equalsIgnoreCase("timestamp"))
			return Util.TYPE_CHARACTER;
		else if(fieldType.equalsIgnoreCase("packed"))
			return Util.TYPE_NUMERIC_PACKED_IBM;
		else if(fieldType.equalsIgnoreCase("zoned") || fieldType.equalsIgnoreCase("date") || fieldType.equalsIgnoreCase("time"))
			return Util.TYPE_NUMERIC_IBM;
		else
			return 0;
	}
	
	public void addElement(MmapElement element){
		mmapElem.add(element);
	}

	public String getMmapId() {
		return mmapId;
	}
	
	public String getDirPath() {
		return dirPath;
	}
	
	public MmapElement[] getArrayMmapElements() {
		return mmapElem.toArray(new MmapElement[]{});
	}
}
