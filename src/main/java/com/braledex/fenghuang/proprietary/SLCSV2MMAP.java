/*
 * Turns a CSV or XLSX sheet laid out by the layout definition into XML message map files, one file
 * per group of rows. The constructor loads the input layout and the transform from the
 * configuration path. execute reads every row, collects consecutive rows of type A or M that share
 * the same MessageId, MessageType, MessageSubType and InpOut into a map, and passes each finished
 * group to makeMBASEXML or makeABCSXML. Each of these builds an output definition sized to the
 * group, runs the transform and writes the XML to the output folder.
 */
package com.braledex.fenghuang.proprietary;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;
import com.braledex.crossroads.phoenix.parser.CSVParser;
import com.braledex.crossroads.phoenix.parser.HashMapParser;
import com.braledex.crossroads.phoenix.parser.ParserInterface;
import com.braledex.crossroads.phoenix.parser.XLSXParser;
import com.braledex.fenghuang.core.VersionControl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SLCSV2MMAP {

	private String path;
	private String outpath;
	private OperationsLoader ol;
	private ArrayList<MessageDefinition> md;
	private TransformDefinition td;
	
	public final static String CFG_MMAP = "cfg_mmap/";
	public final static String CFG_MAP = "cfg_map/";
	
	/**
	 * For generating XML-based Message Map Configurations using CSV with standard PSHE SDS Layout.
	 * @param path path configuration directory containing mmap_layout.xml
	 * @param outpath output path where the Message Map will be stored in. The Message Map xml file will be auto generated.
	 * @throws Exception
	 */
	public SLCSV2MMAP(String path, String outpath) throws Exception {
		// A trailing slash is added so that the plain string concatenation in
		// loadMessageDefinition and flushToFile forms valid file paths.
		this.path = path.endsWith("/") ? path : (path + "/");
		this.outpath = outpath.endsWith("/") ? outpath : (outpath + "/");
		this.ol = new OperationsLoader(path, false);
		this.md = new ArrayList<MessageDefinition>();
		// The layout definition describes the input columns; its id is the prefix of every value
		// path that execute asks the CSV parser for.
		for(MessageDefinition md_ : loadMessageDefinition("layout", "MessageMap", 0)) {
			this.md.add(md_);
		}
		this.td = ol.getTransformDefinition(CFG_MAP + "map_layout2mmap.xml");
	}
	
	/**
	 * Generates the Message Map configuration in XML file.
	 * @param filename CSV filename containing the source data specified in mmap_layout.xml 
	 * @throws Exception should any of the validation conditions fail.
	 */
	public final void execute(String filename) throws Exception { execute(filename, null); }
	
	/**
	 * Generates the Message Map configuration in XML file.
	 * @param filename CSV filename containing the source data specified in mmap_layout.xml
	 * @param sheet Excel sheet to process data from for given excel filename
	 * @throws Exception should any of the validation conditions fail.
	 */
	public final void execute(String filename, String sheet) throws Exception {

		// validate output path
		if(FileTools.isDirectoryExists(outpath)==false) { throw new Exception("Output path not found: " + outpath); }
		
		// load layout
		byte[] bdata = null;
		// Only the exact suffixes ".xlsx" and ".XLSX" select the Excel route, which converts the
		// sheet to CSV bytes so that both routes feed the same CSVParser.
		if(filename.endsWith(".xlsx") || filename.endsWith(".XLSX")) {
			XLSXParser excel = new XLSXParser(filename);
			bdata = excel.getCSVAsByteArray(sheet);
		} else {
			bdata = FileTools.readFromTextFile(filename);
		}
		// Input is read as comma-separated, double-quoted, CRLF-terminated records.
		CSVParser parser = new CSVParser(bdata, new FormatDefinition("MessageMap", "CSV", md, ",", "\"", "\r\n", null));
		int rows = parser.getOccurrenceCount(null);
	
		// process occurrences
		String key = "";
		// The last* values identify the group being collected; empty strings mean no group is
		// open.
		String lasttyp = "";
		String lastnam = "";
		String lastsub = "";
		String lastuse = "";
		// Starts at -1 so that the first row of a group becomes occurrence 0.
		int ocr = -1;
		LinkedHashMap<String,String> hmap = new LinkedHashMap<String,String>();
		for(int i=0;i<rows;i++) {
			// The suffix addresses row i in parser paths, e.g. row 5 gives "..._@5".
			String row = "_@" + Integer.toString(i);
			String messageType = parser.getValue(md.get(0).getId() + "/" + "MessageType" + row);
			String messageSubType = parser.getValue(md.get(0).getId() + "/" + "MessageSubType" + row);
			String messageId = parser.getValue(md.get(0).getId() + "/" + "MessageId" + row);
			String inpOut = parser.getValue(md.get(0).getId() + "/" + "InpOut" + row);
			// Rows of any other MessageType are ignored and do not close the open group, so a
			// group can span such rows.
			if(messageType.equals("A") || messageType.equals("M")) {
				// A change in any one of the four identifying values closes the group; the length
				// checks keep the very first row, when all last* values are empty, from triggering
				// a flush.
				if(
						(messageId.equals(lastnam)==false && lastnam!=null && lastnam.length()>0) || 
						(messageType.equals(lasttyp)==false && lasttyp!=null && lasttyp.length()>0) || 
						(messageSubType.equals(lastsub)==false && lastsub!=null && lastsub.length()>0) || 
						(inpOut.equals(lastuse)==false && lastuse!=null && lastuse.length()>0)
				) {
					// build map
					if(lasttyp.equals("M")) {
						makeMBASEXML(parser, hmap, lastnam, lastsub, lastuse, ocr);
					} else if(lasttyp.equals("A")) {
						makeABCSXML(parser, hmap, lastnam, lastuse, ocr);
					}
					// flush from memory
					hmap.clear();
					// Resetting here lets the current row open a new group at occurrence 0.
					ocr = -1;
					lasttyp = "";
					lastnam = "";
					lastsub = "";
					lastuse = "";
				}
				// build values
				ocr++;
				lasttyp = messageType;
				lastnam = messageId;
				lastsub = messageSubType;
				lastuse = inpOut;
				key = md.get(0).getId() + "/" + "Field" + row; 
				// adjustKey renumbers the key from the global row to the group occurrence, e.g.
				// ".../Field_@7" with ocr 2 becomes ".../Field_@2", so the map holds occurrences
				// 0..ocr.
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
				key = md.get(0).getId() + "/" + "FieldType" + row;
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
				key = md.get(0).getId() + "/" + "FieldLen" + row; 
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
				key = md.get(0).getId() + "/" + "FieldDec" + row; 
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
				key = md.get(0).getId() + "/" + "Description" + row; 
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
				key = md.get(0).getId() + "/" + "DefaultVal" + row;
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
				key = md.get(0).getId() + "/" + "Format" + row;
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
				key = md.get(0).getId() + "/" + "Encoding" + row; 
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
				key = md.get(0).getId() + "/" + "Alias" + row;
				hmap.put(adjustKey(key, ocr), parser.getValue(key));
			}
		}
		
		// process last batch
		if(lastnam != null && lastnam.length()>0 && hmap.size()>0) {
			// build map
			if(lasttyp.equals("M")) {
				// The loop only flushes when a later row differs, so the final group is written
				// here.
				makeMBASEXML(parser, hmap, lastnam, lastsub, lastuse, ocr);
			} else if(lasttyp.equals("A")) {
				makeABCSXML(parser, hmap, lastnam, lastuse, ocr);
			}
			// flush from memory
			hmap.clear();
			ocr = -1;
			lasttyp = "";
			lastnam = "";
			lastsub = "";
			lastuse = "";
		}
	}
	
	/**
	 * The file and Id suffix is the InpOut value when the subtype is "P" and "R" otherwise, e.g.
	 * MessageId "X01", subtype "P", InpOut "I" gives file mmap_X01I.xml and Id "X01I".
	 */
	public final void makeMBASEXML(ParserInterface parser, HashMap<String,String> hmap, String lastnam, String lastsub, String lastuse, int ocr) throws Exception {
		// define output format
		MessageDefinition[] mds = loadMessageDefinition("mmap", "MessageMap", ocr+1);
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		for(MessageDefinition md : mds) { amds.add(md); }
		FormatDefinition ou_fd = new FormatDefinition("MessageMap", "XML", amds, null, null, null, null);
		String id = "mmap_" + lastnam + (lastsub.equals("P") ? lastuse : "R");
		// The collected map is wrapped as the source data, and the CSV format is passed as the
		// input format for the transform.
		byte[] bxml = ol.getBytes(new OperationsExecution("csv2mmap", parser.getFormatDefinition(), ou_fd, new HashMapParser(hmap, null, false), td, null, true, false), true);
		String sxml = StringTools.toString(bxml);
		// amend for id
		int n = sxml.indexOf("<MessageMap>");
		// "<MessageMap>" is 12 characters long, so n+11 is the index of its '>', and the Id
		// attribute is inserted just before it.
		sxml = sxml.substring(0, n+11) + " Id=\"" + lastnam + (lastsub.equals("P") ? lastuse : "R") + "\"" + sxml.substring(n+11);
		flushToFile(id, StringTools.toByteArray(StringTools.formatNiceXML(sxml)));
	}
	
	public final void makeABCSXML(ParserInterface parser, HashMap<String,String> hmap, String lastnam, String lastuse, int ocr) throws Exception {
		// define output format
		MessageDefinition[] mds = loadMessageDefinition("mmap", "MessageMap", ocr+1);
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		for(MessageDefinition md : mds) { amds.add(md); }
		FormatDefinition ou_fd = new FormatDefinition("MessageMap", "XML", amds, null, null, null, null);
		// InpOut "I" makes a request file, and any other value makes a response file. The file
		// name is lowercased below, but the Id attribute keeps the case of the MessageId.
		String id = lastuse.equals("I") ? ("mmap_abcsrequest-" + lastnam) : ("mmap_abcsresponse-" + lastnam);
		byte[] bxml = ol.getBytes(new OperationsExecution("csv2mmap", parser.getFormatDefinition(), ou_fd, new HashMapParser(hmap, null, false), td, null, true, false), true);
		String sxml = StringTools.toString(bxml);
		// amend for id
		int n = sxml.indexOf("<MessageMap>");
		sxml = sxml.substring(0, n+11) + " Id=\"" + ((lastuse.equals("I") ? ("BODY-" + lastnam) : ("RESPONSE-" + lastnam))) + "\"" + sxml.substring(n+11);
		flushToFile(id.toLowerCase(), StringTools.toByteArray(StringTools.formatNiceXML(sxml)));
	}

	/**
	 * Writes or overwrites <outpath><name>.xml and closes the stream in the finally block whether
	 * or not the write succeeds.
	 */
	private final void flushToFile(String name, byte[] data) throws Exception {
		FileOutputStream fos = null;
		try {
			String path = outpath + name + ".xml";
			fos = new FileOutputStream(new File(path));
			fos.write(data);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(fos!=null) { fos.close(); fos = null; }
		}
	}
	
	/**
	 * Keeps everything up to and including the last "_@" and appends the occurrence number.
	 */
	private final String adjustKey(String key, int ocr) {
		int x = key.lastIndexOf("_@");
		return key.substring(0, x+2) + Integer.toString(ocr);
	}
	
	private final MessageDefinition[] loadMessageDefinition(String name, String occurNode, int occurs) throws Exception {
		MessageDefinition[] md = new MessageDefinition[1];
		// Looks first in a subfolder named by the first two characters of name, e.g. "layout"
		// gives cfg_mmap/la/mmap_layout.xml, and then falls back to cfg_mmap/mmap_layout.xml; name
		// needs at least two characters.
		String mmap_path = CFG_MMAP + name.substring(0, 2) + "/mmap_" + name + ".xml";
		if(FileTools.isFileExists(path + mmap_path)==false) {
			mmap_path = CFG_MMAP + "mmap_" + name + ".xml";
		}
		if(FileTools.isFileExists(path + mmap_path)) {
			ArrayList<FieldDefinition> afds = ol.getMessageLoader().getFields(mmap_path);
			// compute for occurrences
			int occurs_ = occurs;
			// For more than one occurrence, each field is cloned with the suffix "_@i", ordered by
			// occurrence and then by field. For 0 or 1 occurrence, the fields are used as loaded,
			// without suffixes.
			if(occurs_>1) {
				ArrayList<FieldDefinition> afds_occur = new ArrayList<FieldDefinition>();
				for(int i=0;i<occurs_;i++) {
					for(FieldDefinition fd : afds) {
						String occur_id = fd.getId() + "_@" + Integer.toString(i);
						afds_occur.add(fd.clone(occur_id));
					}
				}
				md[0] = new MessageDefinition(occurNode, new OccurrenceDefinition(occurNode, occurs_, null), afds_occur, null);
				return md;
			}
			md[0] = new MessageDefinition(occurNode, new OccurrenceDefinition(occurNode, occurs_, null), afds, null);
		}
		// When neither file exists, the single element stays null.
		return md;
	}

	public static void main(String[] args) {
		
		try {
			System.out.println("\r\n\r\nAcme Generate Phoenix Message Map Utility");
			System.out.println("Fenghuang Library Version " + VersionControl.VERSION + " " + VersionControl.RELEASE);
			System.out.println("Phoenix Library Version 5.24 20170609 PD");
			System.out.println("");
			
			// With fewer than three arguments only the usage text is printed, and nothing is
			// generated.
			if(args.length < 3) {
				System.out.println("Usage: [config_path] [output_folder] [input_file] [excel_sheet_name]");
				System.out.println("");
				System.out.println("Required parameters:");
				System.out.println("1. Configuration path.");
				System.out.println("2. Output folder path.");
				System.out.println("3. Input file (either .CSV or .XSLX).");
				System.out.println("");
				System.out.println("Optional parameter:");
				System.out.println("4. Excel sheet name.");
				System.out.println("");
				System.out.println("Example ==> makemmap generator/cfg generator/output generator/input/template.xlsx sheet1");
				System.out.println("");
				
			} else {
				
				if(args.length >= 4) {
					SLCSV2MMAP generator = new SLCSV2MMAP(args[0].trim(), args[1].trim());
					// A blank fourth argument is treated as if no sheet had been given.
					if(args[3]!=null && args[3].trim().length()>0) {
						generator.execute(args[2].trim(), args[3].trim());
					} else {
						generator.execute(args[2].trim());
					}
					System.out.println("\r\nOK");
				} else {
					SLCSV2MMAP generator = new SLCSV2MMAP(args[0].trim(), args[1].trim());
					generator.execute(args[2].trim());
					System.out.println("\r\nOK");
				}
			}
			
		} catch(Exception ex) {
			// Errors are printed with a stack trace and are not rethrown, so main returns normally
			// after a failure.
			System.out.println("\r\nUnexpected error:");
			ex.printStackTrace();
		}
	}
}
