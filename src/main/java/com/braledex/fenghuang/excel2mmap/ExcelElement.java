/*
 * Holds one spreadsheet row, exported as comma-separated text, that describes a single message
 * field. setDataRow splits the line into values. It keeps the nine values from position 5 onward
 * in data for getDataColumn, and copies positions 1 to 12 into the named fields. The getters and
 * setters then read or overwrite those fields one at a time, so a later setter call replaces what
 * the row supplied.
 */
package com.braledex.fenghuang.excel2mmap;

import java.util.ArrayList;

public class ExcelElement {
	
	/**
	 * Positions 5 through 13 of the last row given to setDataRow; slot 8 stays null when the row
	 * had only 13 values.
	 */
	String[] data;
	
	String msgType;
	String dataStructure;
	String trnxCode;
	String msgOperation;
	String fieldName;
	String fieldType;
	int    fieldLen;
	int    fieldDecimal;
	String description;
	String defaultValue;
	String masking;
	String encoding;
	
	String alias;
	
	public void setDataRow(String strData){
		
		// this function read rows from .csv
        String delimiter    = ",";
        String line          = strData;
        ArrayList<String> arrStr = new ArrayList<String>();
        
        // 1. split by comma (,)
        String ext    = "";
        // Walks the line comma by comma. A value that opens with a double quote right after a
        // comma is read up to the next quote, so commas inside it are kept: for example, a,"x,y",b
        // yields a, x,y and b.
        int delimPos  = line.indexOf(delimiter);
        while (delimPos >= 0)
        {
            // 1.1 get sub-string
        	ext = line.substring(0, delimPos);
        	
            // 1.2 store this string to array and remove it from original line
            arrStr.add(ext);
            line = line.substring(delimPos + 1);
        	
            // 1.3 For some text contain double quotation marks 
            if (line.startsWith("\""))
            {
            	int closeQuot = line.indexOf("\"", 1);
            	// a quote that is never closed runs to the end of the line
            	if (closeQuot < 0) closeQuot = line.length();
            	ext = line.substring(1, closeQuot);
            	
            	arrStr.add(ext);
            	// Skips the closing quote and the delimiter after it, if any.
            	line = line.substring(Math.min(closeQuot + 2, line.length()));
            }
            
            // 1.4 update the delimPos for while loop
            delimPos =  line.indexOf(delimiter);
        }
        
        // in this case, there are no more commas
        arrStr.add(line);
        
        // 2. convert to String[]
        String[] data = arrStr.toArray(new String[0]);
		
		// Rows of 14 or more values fill all nine slots. A 13-value row makes the nine-value copy
		// throw, so it falls back to eight, and any shorter row throws out of this method.
		this.data = new String[9];
		if(data.length==14) // truncate
			System.arraycopy(data, 5, this.data, 0, this.data.length);
		else {
			try{
				System.arraycopy(data, 5, this.data, 0, 9);
			}
			catch(Exception ex){
				System.arraycopy(data, 5, this.data, 0, 8);
			}
			
		}
		
		// Position 0 of the row is not read.
		this.msgType = data[1];
		this.dataStructure = data[2];
		this.trnxCode = data[3];
		this.msgOperation = data[4];
		this.fieldName = data[5];
		this.fieldType = data[6];
		
		// A non-numeric length or decimal only prints a stack trace and leaves the previous value
		// in place, which is 0 on a new object.
		try{
			this.fieldLen = Integer.parseInt(data[7]);
		}
		catch(Exception ex){ex.printStackTrace();}
		
		try{
			this.fieldDecimal = Integer.parseInt(data[8]);
		}
		catch(Exception ex){ex.printStackTrace();}
		
		this.description = data[9];
		this.defaultValue = data[10];
		this.masking = data[11];
		
		try{
			this.alias = data[12];
		}
		catch(ArrayIndexOutOfBoundsException ex){}
		
	}

	/**
	 * i must be 0 to 8, and 0 is the field name column, because data starts at row position 5.
	 */
	public String getDataColumn(int i){
		return this.data[i];
	}
	
	public String getMsgType() {
		return msgType;
	}


	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}


	public String getDataStructure() {
		return dataStructure;
	}


	public void setDataStructure(String dataStructure) {
		this.dataStructure = dataStructure;
	}


	public String getTrnxCode() {
		return trnxCode;
	}


	public void setTrnxCode(String trnxCode) {
		this.trnxCode = trnxCode;
	}


	public String getMsgOperation() {
		return msgOperation;
	}


	public void setMsgOperation(String msgOperation) {
		this.msgOperation = msgOperation;
	}


	public String getFieldName() {
		return fieldName;
	}


	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}


	public String getFieldType() {
		return fieldType;
	}


	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}


	public int getFieldLen() {
		return fieldLen;
	}


	public void setFieldLen(int fieldLen) {
		this.fieldLen = fieldLen;
	}


	/**
	 * Returns the decimal count as text, so 2 becomes "2", unlike getFieldLen, which returns the
	 * int.
	 */
	public String getFieldDecimal() {
		return String.valueOf(fieldDecimal);
	}


	public void setFieldDecimal(int fieldDecimal) {
		this.fieldDecimal = fieldDecimal;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getDefaultValue() {
		return defaultValue;
	}


	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}


	/**
	 * Format is read from and written to the masking field, which setDataRow fills from row
	 * position 11.
	 */
	public String getFormat() {
		return masking;
	}


	public void setFormat(String masking) {
		this.masking = masking;
	}


	public String getEncoding() {
		return encoding;
	}


	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}


	public String getAlias() {
		return alias;
	}


	public void setAlias(String alias) {
		this.alias = alias;
	}
}
