/*
 * Builds the fixed definitions that describe the spreadsheet input columns, the generated output
 * fields and the transform between them, using the phoenix definition classes. The constructor
 * builds the input message definition from getInputColumnsDescription, and the transform from
 * getMapLayout and getConversionTable. The output message definition stays null until
 * createOutputMessageDefinition is called with an occurrence count and a field list. The rows of
 * each layout array are matched by index, so they must keep the same length and order.
 */
package com.braledex.fenghuang.excel2mmap;

import com.braledex.crossroads.phoenix.definitions.EvalDefinition;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinitionAbstract;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.definitions.SourceDefinition;
import com.braledex.crossroads.phoenix.definitions.TableDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;

import java.util.ArrayList;
import java.util.HashMap;

public class MmapDefinitions {
	
	String nameSpace;
	ArrayList<MessageDefinition> inputMsgDefinition;
	ArrayList<MessageDefinition> outputMsgDefinition;
	/**
	 * Built by createInputMessageDefinition, so it is set from construction on.
	 */
	TransformDefinition td;
	
	public MmapDefinitions(String ns){
		nameSpace = ns;
		createInputMessageDefinition(nameSpace);
	}
	
	public ArrayList<MessageDefinition> getInputMsgDefinition(){
		return inputMsgDefinition;
	}
	
	public ArrayList<MessageDefinition> getOutputMsgDefinition(){
		return outputMsgDefinition;
	}
	
	public TransformDefinition getTransformDefinition(){
		return td;
	}
	
	/**
	 * Description of source input data columns 
	 */
	public Object[][] getInputColumnsDescription(){
		// Row 0 holds the column names, and rows 1 and 2 hold the two numbers passed to
		// FieldDefinition for that column. getFieldInputDefinition casts those numbers to Integer,
		// so they must stay integers.
		return new Object[][]{{"MessageType","DataStructure","TransactionCode","MsgOperation","FieldName","FieldType","FieldLength","Decimal","Description","DefaultValues","Format","Alias"},
							{21, 21, 21, 21, 21, 21, 13, 13, 21, 21, 21, 21},
							{1, 1, 10, 1, 10, 10, 5, 5, 255, 255, 50, 255} };
	}
	
	/**
	 * Description of source output data columns 
	 */
	public Object[][] getOutputColumnsDescription(){
		// Same three-row layout as the input description, here for the eight generated output
		// fields.
		return new Object[][]{{"Field(Id)","Field(Type)","Field(Length)","Field(Decimal)","Field(Description)","Field(Default)","Field(Format)", "Field(Alias)"},
							{21, 21, 13, 13, 21, 21, 21, 21},
							{255, 2, 5, 5, 255, 255, 255, 255}};
	}
	
	/**
	 * Source to output definitions
	 */
	public String[][] getMapLayout(){
		// Column i maps the source in row 1 to the target in row 0 through the table named in row
		// 2, where an empty string means no table, so only the type column is converted. The four
		// message-level input columns have no entry and are not mapped.
		return new String[][]{{nameSpace+"/Field(Id)_@*", nameSpace+"/Field(Type)_@*", nameSpace+"/Field(Length)_@*", nameSpace+"/Field(Decimal)_@*", nameSpace+"/Field(Description)_@*", nameSpace+"/Field(Default)_@*", nameSpace+"/Field(Format)_@*", nameSpace+"/Field(Alias)_@*"},
				{nameSpace+"/FieldName_@*", nameSpace+"/FieldType_@*", nameSpace+"/FieldLength_@*", nameSpace+"/Decimal_@*", nameSpace+"/Description_@*", nameSpace+"/DefaultValues_@*", nameSpace+"/Format_@*", nameSpace+"/Alias_@*"},
				{"", "TABLE_FIELD_TYPES", "", "", "", "", "", ""} };
	}
	
	/**
	 * Conversion table for data types
	 */
	public String[][] getConversionTable(){
		// Each row 0 key maps to the row 1 code at the same index, and the short and long
		// spellings of a type share one code; for example, both P and PACKED give 14.
		return new String[][]{{"S", "NUMERIC", "P", "PACKED", "SHORT", "I", "INTEGER", "L", "LONG", "A", "CHARACTER"},
							  {"13", "13", "14", "14", "15", "16" , "16", "17", "17", "21", "21" } };
	}
	
	/**
	 * Generate output MessageDefinition
	 * @param ocr
	 * @param afd
	 */
	public void createOutputMessageDefinition(int ocr, ArrayList<FieldDefinition> afd){
		
		// Replaces any list built by an earlier call.
		outputMsgDefinition = new ArrayList<MessageDefinition>();
		
		MessageDefinition[] arrMd = new MessageDefinition[1];
		ArrayList<FieldDefinition> afds_occur = new ArrayList<FieldDefinition>();
		
		FieldDefinition fd = null;
		String occur_id = null;
		
		// Every field is cloned once per occurrence with the occurrence appended, e.g. Id in
		// occurrence 2 becomes Id_@2. An ocr of 0 gives no fields.
		for (int i=0;i<ocr;i++){
			for (int j=0;j<afd.size();j++){
				fd = afd.get(j);
				occur_id = fd.getId()+"_@"+Integer.toString(i);
				afds_occur.add(fd.clone(occur_id));
			}
		}
	
		// This occurrence definition carries ocr, while the input one in
		// createInputMessageDefinition uses 0.
		arrMd[0]  	  = new MessageDefinition(nameSpace, new OccurrenceDefinition(nameSpace, ocr, null), afds_occur, null);
		
		outputMsgDefinition.add(arrMd[0]);
	}
	
	/**
	 * Generate input MessageDefinition
	 * @param ns
	 */
	public void createInputMessageDefinition(String ns){
		inputMsgDefinition = new ArrayList<MessageDefinition>();
		
		// get field definition
		ArrayList<FieldDefinition> afd = this.getFieldInputDefinition(ns);
		MessageDefinition[] arrMd = new MessageDefinition[1];
		// Uses occurrence 0 and the fixed column fields; td is built afterwards and does not
		// depend on this list.
		arrMd[0]  	  = new MessageDefinition(ns, new OccurrenceDefinition(ns, 0, null), afd, null);
		
		inputMsgDefinition.add(arrMd[0]);
		td   = this.createTransformDefinition();
		
		return;
	}
	
	/**
	 * Generate field definition
	 * @param ns
	 */
	public ArrayList<FieldDefinition> getFieldInputDefinition(String ns){
		
		ArrayList<FieldDefinition> afd = new ArrayList<FieldDefinition>();
		// 1-1. definition for fields
		Object[][] inputColumns = this.getInputColumnsDescription();
		FieldDefinition fd;
		
		// Builds one FieldDefinition per input column, in column order, with the remaining
		// constructor arguments set to null, 0 or false.
		for ( int i=0;i<inputColumns[0].length; i++){
			fd = new FieldDefinition(ns, (String) inputColumns[0][i], null, null, null,
					(Integer) inputColumns[1][i], (Integer) inputColumns[2][i],
					0, null, null, 0, null, (byte) 0,
					null, null, null, null, false, null);
			afd.add(fd);
		}
		inputColumns = null;
		
		return afd;
	}
	
	/**
	 * Create transformation definition
	 */
	public TransformDefinition createTransformDefinition(){
		HashMap<String, MapDefinition> hmapdef = new HashMap<String, MapDefinition>();
		HashMap<String, TableDefinition> htbdef = new HashMap<String, TableDefinition>();
		hmapdef.put("Default", this.getMapDefinition());
		htbdef.put("TABLE_FIELD_TYPES", this.getTableDefinition());
		// The key TABLE_FIELD_TYPES is the same text as the table name in getTableDefinition and
		// in row 2 of getMapLayout, and it is written out separately in each place.
		return new TransformDefinition( "GenerateMessageMap", hmapdef, new HashMap<>(), htbdef);
	}
	
	/**
	 * Create MapDefinition
	 */
	public MapDefinition getMapDefinition(){
		
		ArrayList<MapDefinitionAbstract> amapdef = new ArrayList<MapDefinitionAbstract>();
		
		String[][] mapLayout = this.getMapLayout();
		TargetDefinition tgt;
		
		// Each layout column becomes one EvalDefinition with a single source and one target.
		for (int i=0;i<mapLayout[0].length;i++){
			tgt 	  = new TargetDefinition(mapLayout[0][i], null, 0, null, null, null, false, false);
			SourceDefinition[] src 	  = { new SourceDefinition(mapLayout[1][i], null, null, mapLayout[2][i], null, null, false) };
									
			amapdef.add(new EvalDefinition(src, null, tgt, null));
					
		}
		
		return new MapDefinition("Default", amapdef);
	}
	
	/**
	 * Create TableDefinition
	 */
	public TableDefinition getTableDefinition(){
		String [][] table =  this.getConversionTable();
		HashMap<String, String> hmap = new HashMap<String, String>();
		
		for (int i=0; i<table[0].length;i++){
			// A repeated key would keep only its last code, but every key in the table is
			// distinct.
			hmap.put(table[0][i],table[1][i]);
		}
		
		return new TableDefinition("TABLE_FIELD_TYPES",hmap);

	}

}
