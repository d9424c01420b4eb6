/*
 * Writes screen data received as EBCDIC bytes to a text file, one screen row per line, and can
 * read such a file back to build an XML message map. outputToFile must run first: it sets scrnLen
 * and lineLen, which genMmapFromPF uses as the fixed record size. genMmapFromPF re-reads the file
 * in whole records, groups rows into one segment per field, and turns each segment into an
 * MmapElement, which outputMmap then writes out as XML.
 */
package com.braledex.fenghuang.as400emulator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class OutputFileObj {
	String filePath, dirPath;
	int lineLen, scrnLen;
	FileOutputStream fos;
	MmapElement mmap;
	
	public OutputFileObj(String dirPath) throws FileNotFoundException{
		super();
		// Ensures a trailing separator so that file names can be appended directly.
		if(!dirPath.endsWith(Util.fileSeperator)) dirPath = dirPath + Util.fileSeperator;
		this.dirPath = dirPath;
	}
	
	/**
	 * Opens and truncates the file at once; the stream stays open until closeFile.
	 */
	public void setFilePath(String fileName) throws FileNotFoundException{
		this.filePath = dirPath + fileName;
		File fl = new File(filePath);
		fos = new FileOutputStream(fl);
	}
	
	public void outputToFile(byte[] data, int lineChar) throws Exception{
		byte[] ls = Util.lineSeperator.getBytes();
		scrnLen = lineChar;
		lineLen = lineChar + ls.length;
		try{
			// Marker expansion runs on the raw bytes, before the cp037 to UTF-8 conversion.
			data = checkRepeatAddress(data);
			byte[] bdata=new String(data, "cp037").getBytes("UTF-8");
			byte[] cdata=null;
			int len=0;
			// Splits the UTF-8 bytes into chunks of lineChar bytes, the last possibly shorter; a
			// chunk that is only whitespace is dropped, so blank rows leave no line.
			for(int i=0;i<bdata.length;i=i+lineChar){
				if(i+lineChar>=bdata.length) len = bdata.length - i;
				else len = lineChar;
				cdata=new byte[len];
				System.arraycopy(bdata, (i), cdata, 0, len);
				if(new String(cdata).trim().length() != 0){
					fos.write(cdata);
					fos.write(ls);
					fos.flush();
				}
			}
		}catch(IOException e){
			throw Util.generateError(e, "Output File Write Error");
		}
	}
	
	/**
	 * Expands each marker, a 0x02 byte whose fourth following byte is 0x20; the next two bytes
	 * give a row and column, and the third is the fill byte. Example with scrnLen 80, marker at i
	 * 10, and row and column parsing to 7 and 10: row 2, col 12, epos 91, spos 9, rpcount 82.
	 * Bytes 0-9 are kept, 81 copies of data[13] fill target 10-90, and data from index 15 follows
	 * at 91, so the five marker bytes give way to the fill.
	 */
	public byte[] checkRepeatAddress(byte[] data){
		byte[] target = null;
		for(int i=0;i+4<data.length;i++) {
			if(data[i] == 0x02 && data[i+4] == 0x20){
				int row = Integer.parseInt(Util.hexConversion(data[i+1]), 16) - 5;
				int col = Integer.parseInt(Util.hexConversion(data[i+2]), 16) + 2;
				int epos = (row - 1) * scrnLen + col - 1;
				int spos = i - 1 ;
				int rpcount = epos - spos;
				byte rpData = data[i+3];
				
				target = new byte[data.length - 6 + rpcount];
				System.arraycopy(data, 0, target, 0, spos+1);
				Arrays.fill(target, spos + 1, spos + rpcount, rpData);
				// When the marker ends the data, nothing follows it, so the expanded array is
				// returned at once.
				if(data.length <= spos + 6) return target;
				System.arraycopy(data,  spos + 6, target, spos + rpcount, data.length - spos - 6);
				data = target;
				// Scanning resumes at epos + 1, past the filled range.
				i = epos;
			}
		}
		// no repeat order found: the data is used unchanged
		return target != null ? target : data;
	}
	
	/**
	 * Reads lineLen-byte records but matches only the first scrnLen bytes, leaving out the
	 * separator. Before the column heading, a "File Information" line makes the next record's text
	 * from column 50 the map id. The heading and the record after it are skipped, here and at each
	 * repeat. In the listing, a row of three spaces and a word (not "Field") starts a new field,
	 * so the rows gathered so far become one segment.
	 */
	public void genMmapFromPF(String filePath){
		File fl = null;
		try {
			fl = new File(filePath);
			byte[] buff = new byte[lineLen];
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fl));
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean writeSegment = false;
			
			String beginningReg = "[\\s]{14}(Data)[\\s]{8}(Field)[\\s]{2}(Buffer)[\\s]{4}(Buffer)[\\s]{8}(Field)[\\s]{4}(Column).{0,}";
			
			while(bis.read(buff, 0, buff.length) > 0){
				String line = new String(buff, 0, scrnLen);
				if(writeSegment){
					if((line.matches("^([\\s]{3}[\\w]{1,}.{1,})")) && !(line.matches("[\\s]{3}(Field).{0,}"))){
						if(baos.size() > 0){
							mmap.addElement(genMmapSegment(baos.toByteArray()));
							baos.reset();
						}
					}else if(line.matches(beginningReg)){
						bis.read(buff, 0, buff.length);
						continue;
					}
					baos.write(buff);
				}else{
					if(line.matches(beginningReg)){
						bis.read(buff, 0, buff.length);
						writeSegment = true;
						continue;
					}else if(line.matches("[\\s]{1}(File)[\\s]{1}(Information).{0,}")){
						bis.read(buff, 0, buff.length);
						line = new String(buff, 0, lineLen);
						mmap = new MmapElement(line.substring(50).trim(), dirPath);
					}
				}
			}
			bis.close();
			// The last field has no following start row, so it is flushed here.
			if(writeSegment && baos.size() > 0)
				mmap.addElement(genMmapSegment(baos.toByteArray()));
			
			outputMmap(mmap);
			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Walks the segment in lineLen steps, reading scrnLen characters each time. The first row is
	 * the field line, and rows until one with five spaces and a word character continue its
	 * description. After "Editing Information", "Edit code" takes the code from column 50, while
	 * "Edit word" takes the next row, one character further on, as the mask; "Date/Time Format"
	 * takes the text after the colon.
	 */
	private MmapElement genMmapSegment(byte[] seg){
		char[] data = new String(seg).toCharArray();
		int startPos = 0;
		String line, isFieldText = "[\\s]{5}[\\w]{1}.{0,}", isEditingInfo = "[\\s]{5}(Editing)[\\s]{1}(Information).{0,}", isDateTimeFormat = "[\\s]{5}(Date|Time)[\\s]{1}(Format).{0,}";
		line = readLine(data, startPos, scrnLen);
		MmapElement mapE = new MmapElement();
		mapE.initializeElement(line);
		
		startPos = startPos + lineLen;
		while(startPos+1 < data.length && !(line = readLine(data, startPos, scrnLen)).matches(isFieldText)) {
			mapE.appendMsg(line);
			startPos = startPos + lineLen;
		}
		
		while (true){
			if(line.matches(isEditingInfo)){
				startPos = startPos + lineLen;
				line = readLine(data, startPos, scrnLen);
				
				if(line.indexOf("Edit code") >= 0){
					mapE.createMask(line.substring(50).trim());
				}else if(line.indexOf("Edit word") >= 0){
					startPos = startPos + lineLen + 1;
					mapE.createMask(readLine(data, startPos, scrnLen).trim());
				}
			}else if(line.matches(isDateTimeFormat)){
				line = line.substring(line.indexOf(":")+1);
				mapE.createMask(line.trim());
			}
			
			startPos = startPos + lineLen;
			
			if(startPos + 1 < data.length){
				line = readLine(data, startPos, scrnLen);
			}else break;
			if(line == null) break;
		}
		
		return mapE;
	}
	
	/**
	 * Writes a MessageMap element named by the map id, holding one Field element per field, each
	 * on its own line after two tabs, to id plus ".xml" in the map's directory. Write errors are
	 * printed and the stream is closed.
	 */
	public void outputMmap(MmapElement mmap){
		FileOutputStream fos = null;
		try {
			File fl = new File(mmap.getDirPath()+ mmap.getMmapId() + ".xml");
			fos = new FileOutputStream(fl);
			MmapElement[] ammap = mmap.getArrayMmapElements();
			byte[] ls = Util.lineSeperator.getBytes();
			fos.write(("<MessageMap Id=\"" + mmap.mmapId + "\">").getBytes());
			fos.write(ls);
			fos.write(ls);
			fos.flush();
			for(int i=0;i<ammap.length;i++){
				fos.write("\t\t".getBytes());
				fos.write("<Field ".getBytes());
				fos.write(ammap[i].getXML().getBytes());
				fos.write("/>".getBytes());
				fos.write(ls);
				fos.flush();
			}
			
			fos.write(ls);
			fos.write(("</MessageMap>").getBytes());
			fos.flush();
			fos.close();
		}catch(IOException iex){
	    	try{if(fos != null)fos.close();}catch(IOException e){}
	    	iex.printStackTrace();
		}
	}
	
	private String readLine(char[] data, int startPos, int rc){
		return new String(data, startPos, rc);
	}
	
	/**
	 * Forces file contents to the device before closing; errors here are ignored.
	 */
	public void closeFile(){
		try{if(fos != null){fos.getChannel().force(true);fos.close();}}catch(IOException e){}
	}
	
	public String getFilePath(){
		return this.filePath;
	}
	
	public String getDirPath(){
		return this.dirPath;
	}
}
