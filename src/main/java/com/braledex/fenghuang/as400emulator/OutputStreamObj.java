/*
 * Converts EBCDIC screen bytes to UTF-8 rows in memory and accumulates them; genMmap parses those
 * rows into an XML message map, and outputFile or clearCacheAndOutput write a stored result to
 * disk. Results are kept in byteStream under "cacheContent" (the rows) and "mmap" (the XML).
 * bosCache first holds the rows, then genMmap replaces it with the XML, so cacheData must come
 * before genMmap. IO failures surface as exceptions from Util.generateError instead of being
 * printed.
 */
package com.braledex.fenghuang.as400emulator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class OutputStreamObj {
	String filePath, dirPath;
	int lineLen, scrnLen;
	FileOutputStream fos;
	ByteArrayOutputStream bosCache;
	MmapElement mmap;
	HashMap<String, byte[]> byteStream;
	static final String mmapKey = "mmap", cacheKey = "cacheContent";
	
	
	public OutputStreamObj(){
		super();
		byteStream = new HashMap<String, byte[]>();
	}
	
	/**
	 * Ensures a trailing separator so that file names can be appended directly.
	 */
	public OutputStreamObj(String dirPath) throws FileNotFoundException{
		super();
		if(!dirPath.endsWith(Util.fileSeperator)) dirPath = dirPath + Util.fileSeperator;
		this.dirPath = dirPath;
		byteStream = new HashMap<String, byte[]>();
	}
	
	/**
	 * Only records the path, and nothing is opened until outputFile; outputMmap later replaces it
	 * with the XML file path.
	 */
	public void setFilePath(String fileName) throws FileNotFoundException{
		this.filePath = dirPath + fileName;
	}
	
	/**
	 * Rows accumulate across calls because bosCache is only created when null; after each call the
	 * "cacheContent" entry holds a copy of everything cached so far. It also sets the scrnLen and
	 * lineLen that genMmapFromPF needs.
	 */
	public void cacheData(byte[] data, int lineChar) throws Exception {
		byte[] ls = Util.lineSeperator.getBytes();
		scrnLen = lineChar;
		lineLen = lineChar + ls.length;
		if(bosCache == null) bosCache = new ByteArrayOutputStream();
		try{
			data = checkRepeatAddress(data);
			byte[] bdata=new String(data, "cp037").getBytes("UTF-8");
			byte[] cdata=null;
			int len=0;
			for(int i=0;i<bdata.length;i=i+lineChar){
				if(i+lineChar>=bdata.length) len = bdata.length - i;
				else len = lineChar;
				cdata=new byte[len];
				System.arraycopy(bdata, (i), cdata, 0, len);
				if(new String(cdata).trim().length() != 0){
					bosCache.write(cdata);
					bosCache.write(ls);
					bosCache.flush();
				}
			}
		}catch(IOException e){
			throw Util.generateError(e, "Caching Data Error");
		}
		addByteStream(cacheKey, bosCache.toByteArray());
	}
	
	/**
	 * Same expansion as OutputFileObj.checkRepeatAddress. Example with scrnLen 80, marker at i 0,
	 * and row and column parsing to 6 and 3: row 1, col 5, epos 4, spos -1, rpcount 5. Nothing is
	 * kept before it, target[0..3] gets data[3], and data from index 5 follows at 4, so the result
	 * is one byte shorter.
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
				if(data.length <= spos + 6) return target;
				System.arraycopy(data,  spos + 6, target, spos + rpcount, data.length - spos - 6);
				data = target;
				i = epos;
			}
		}
		// no repeat order found: the data is used unchanged
		return target != null ? target : data;
	}
	
	/**
	 * Parses the "cacheContent" rows the way OutputFileObj.genMmapFromPF parses its file, leaving
	 * the result in mmap. Each cached row except a short last chunk is exactly scrnLen bytes plus
	 * the separator, which keeps the lineLen-byte records aligned with the rows.
	 */
	private void genMmapFromPF() throws Exception{
		try {
			byte[] buff = new byte[lineLen];
			BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(byteStream.get(cacheKey)));
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean writeSegment = false;
			
			String beginningReg = "[\\s]{14}(Data)[\\s]{8}(Field)[\\s]{2}(Buffer)[\\s]{4}(Buffer)[\\s]{8}(Field)[\\s]{4}(Column).{0,}";
			
			while(bis.read(buff, 0, buff.length) > 0){
				String line = new String(buff, 0, scrnLen);
				if(writeSegment){
					// A row of three spaces and a word, other than "Field", starts the next field,
					// so the rows gathered so far become one segment.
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
			if(writeSegment && baos.size() > 0)
				mmap.addElement(genMmapSegment(baos.toByteArray()));
		} catch (IOException ex) {
			throw Util.generateError(ex, "Generate Mmap Error");
		}
	}
	
	/**
	 * Same segment parsing as OutputFileObj.genMmapSegment: field line first, description
	 * continuations, then edit code, edit word or date/time format rows turned into a mask.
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
	 * Builds the XML into a fresh bosCache, replacing the cached rows, and stores it under "mmap".
	 * It also points filePath at id plus ".xml" in the map's directory, so a following
	 * outputFile("mmap") writes it there.
	 */
	public void outputMmap(MmapElement mmap) throws Exception{
		try {
			filePath = mmap.getDirPath()+ mmap.getMmapId() + ".xml";
			bosCache = new ByteArrayOutputStream();
			MmapElement[] ammap = mmap.getArrayMmapElements();
			byte[] ls = Util.lineSeperator.getBytes();
			bosCache.write(("<MessageMap Id=\"" + mmap.mmapId + "\">").getBytes());
			bosCache.write(ls);
			bosCache.write(ls);
			bosCache.flush();
			for(int i=0;i<ammap.length;i++){
				bosCache.write("\t\t".getBytes());
				bosCache.write("<Field ".getBytes());
				bosCache.write(ammap[i].getXML().getBytes());
				bosCache.write("/>".getBytes());
				bosCache.write(ls);
				bosCache.flush();
			}
			
			bosCache.write(ls);
			bosCache.write(("</MessageMap>").getBytes());
			bosCache.flush();
			addByteStream(mmapKey, bosCache.toByteArray());
		}catch(IOException iex){
	    	throw Util.generateError(iex, "Output Mmap Error");
		}
	}
	
	private String readLine(char[] data, int startPos, int rc){
		return new String(data, startPos, rc);
	}
	
	/**
	 * Returns null when nothing is cached; after genMmap this holds the XML, not the rows.
	 */
	public byte[] getCachedByteStream(){
		if(bosCache != null && bosCache.size() > 0) return bosCache.toByteArray();
		else return null;
	}
	
	public byte[] getByteStream(String key){
		// Returns null when the map is empty or the key is absent.
		if(byteStream != null && byteStream.size() > 0) return byteStream.get(key);
		else return null; 
	}
	
	public void addByteStream(String key, byte[] data){
		if(byteStream == null) byteStream = new HashMap<String, byte[]>();
		byteStream.put(key, data);
	}
	
	/**
	 * Parses the cached rows, then renders the XML, and returns the "mmap" entry.
	 */
	public byte[] genMmap() throws Exception{
		genMmapFromPF();
		outputMmap(mmap);
		return getByteStream(mmapKey);
	}
	
	/**
	 * Writes the stored entry for key to filePath, forces it to disk and closes it; fos is cleared
	 * once closing has been attempted.
	 */
	public void outputFile(String key) throws Exception{
		try{
			File fl = new File(filePath);
			fos = new FileOutputStream(fl);
			fos.write(getByteStream(key));
		}catch(FileNotFoundException e){
			throw Util.generateError(e, "Output File Path Error");
		} catch(IOException ioEx){
			throw Util.generateError(ioEx, "Output File Write Error");
		}
		
		try{
			if(fos != null){
				fos.getChannel().force(true);
				fos.close();
			} 
		}catch(IOException ex){
			throw Util.generateError(ex, "Output File Close Error");
		} finally {
			fos = null;
		}
		
	}
	
	/**
	 * Writes whatever bosCache holds to the given path, the rows or the XML after genMmap, then
	 * drops bosCache so the next cacheData starts empty. The "cacheContent" entry in byteStream is
	 * left as it was.
	 */
	public void clearCacheAndOutput(String filePath) throws Exception{
		try{
			File fl = new File(filePath);
			fos = new FileOutputStream(fl);
			fos.write(bosCache.toByteArray());
		}catch(FileNotFoundException e){
			throw Util.generateError(e, "Output File Path Error");
		} catch(IOException ioEx){
			throw Util.generateError(ioEx, "Output File Write Error");
		}
		
		try{
			if(fos != null){
				fos.getChannel().force(true);
				fos.close();
			} 
		}catch(IOException ex){
			throw Util.generateError(ex, "Output File Close Error");
		} finally {
			fos = null;
		}
		
		if(bosCache != null){
			bosCache.reset();
			bosCache = null;
		}
	}
	
	public String getFilePath(){
		return this.filePath;
	}
	
	public String getDirPath(){
		return this.dirPath;
	}
}
