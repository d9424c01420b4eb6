/*
 * Polls a directory for text files whose names end in _<type>.txt for five record types, parses
 * each file's JSON records, decrypts hex-encoded raw data fields with AES-CBC, and posts each
 * record to an HTTP index under a key built from the record's own fields. The run loop calls
 * execute every two seconds. On each pass, execute takes one file per type through getFirst,
 * readFile and sendToEngine, and deletes a file only when sendToEngine reports success. The single
 * decrypt cipher set up in the constructor is shared by every decryption and dropped when the loop
 * ends.
 */
package com.braledex.fenghuang.elasticsearch;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.VersionControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ESDataBridge extends Thread {
	//<editor-fold defaultstate="collapsed" desc="MEMBERS">
	private String ip;
	private int port;
	private boolean ssl;
	private String monitor_path;
	private Cipher decryptCipher;
	/**
	 * Set by shutdown from another thread and read by the run loop; volatile so the loop sees the
	 * change.
	 */
	private volatile boolean isEnd = false;
	/**
	 * Type suffixes, checked in this order on every pass; each is matched against file names in
	 * upper or lower case.
	 */
	public static final String[] files = new String[]{"kq", "ks", "cx", "ev", "er"};
	/**
	 * Timestamp prefix for log lines, year down to milliseconds as 17 digits.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	//</editor-fold>
	
	public ESDataBridge(String ip, int port, boolean ssl, String monitor_path) throws Exception {
		this.ip = ip;
		this.port = port;
		this.ssl = ssl;
		this.monitor_path = monitor_path;
		File dir = new File(this.monitor_path);
		// A missing or non-directory path makes the constructor throw, so no bridge object exists
		// to be started.
		if(!dir.exists()) throw new Exception("Directory " + this.monitor_path + " not found.");
		if(!dir.isDirectory()) throw new Exception("Path " + this.monitor_path + " not a directory.");
		// The cipher is initialised once here in decrypt mode and reused for every field; a bad
		// key or mode makes the constructor throw.
		initCipher("REPLACE_WITH_KEY", "AES", "00000000000000000000000000000000", "AES/CBC/NoPadding");
	}
	
	@Override
	public void run() {
		while(!isEnd) {
			try {
				// A failing pass is logged and the loop goes on, so one bad file or network error
				// does not stop polling.
				execute();
			} catch(Exception ex) {
				logError(ex);
			}
			try {
				// Waits two seconds between passes; the interrupt from shutdown ends this sleep
				// early so isEnd is rechecked.
				Thread.sleep(2000L);
			} catch(InterruptedException ex) {
			}
		}
		// Drops the cipher only after the loop has ended, when no decryption can still be running.
		finishCipher();
	}
	
	private final void execute() throws Exception {
		boolean hasData = true;
		// Passes repeat only while every type yielded a file; one type with no file sets hasData
		// false, though the rest of that pass still runs. With kq and ks files waiting but no cx
		// file, one kq and one ks file are handled, then execute returns.
		while(hasData) {
			for(int i = 0; i < files.length; i++) {
				String type = files[i];
				String path = getFirst(type);
				boolean isSuccess = false;
				if(path != null && path.length() > 0) {
					logEvent("Processing " + path);
					ESDataObject esobj = readFile(files[i], path);
					// A file whose read failed has null data and is skipped, so isSuccess stays
					// false and the file is kept.
					if(esobj.getJSONData() != null && esobj.getJSONData().size() > 0) {
						isSuccess = sendToEngine(esobj.getType(), esobj.getJSONData(), esobj.getKeys());
						logEvent("Sync completed for " + path);
					}
					if(isSuccess) {
						deleteFile(esobj.getPath());
						logEvent("Deleted " + path);
					}
				} else {
					hasData = false;
				}
			}
		}
	}

	/**
	 * Returns the absolute path of the first listed .txt file ending in _<TYPE>.txt or
	 * _<type>.txt, or null if none; only all-upper or all-lower suffixes match, so _Kq.txt is
	 * never picked.
	 */
	private final String getFirst(String type) throws Exception {
		String local_path = null;
		File[] files = FileTools.listDirectory(monitor_path, ".txt");
		for(File file : files) {
			String fn = file.getName();
			if(fn.endsWith("_" + type.toUpperCase() + ".txt")
					|| fn.endsWith("_" + type.toLowerCase() + ".txt")) {
				local_path = file.getAbsolutePath();
				break;
			}
		}
		return local_path;
	}
	
	private final void deleteFile(String local_path) {
		try {
			// Delete errors are ignored; a file left behind is found again by getFirst and its
			// records are posted again on a later pass.
			FileTools.deleteFile(local_path);
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Posts each JSON document to /dspc_log/<type>/<key>, pairing ajsons and akeys by index, over
	 * one client that is closed in finally. A response other than 200 or 201 marks failure, but
	 * later records are still sent; any exception stops the loop and also returns false.
	 */
	private final boolean sendToEngine(String type, ArrayList<String> ajsons, ArrayList<String> akeys) {
		boolean isSuccess = true;
		HashMap<String,String> hparm = new HashMap<String,String>();
		HTTPClient http = null;
		try {
			http = new HTTPClient(this.ip, this.port, ssl, 5000, 30000);
			HTTPMessage resp;
			for(int i = 0; i < ajsons.size(); i++) {
				String json = ajsons.get(i);
				String key = akeys.get(i);
				String uri = "/dspc_log/" + type + "/" + key;
				HashMap<String,String> hhead = new HashMap<String,String>();
				// Content-Length is the byte length of the encoded body, not the character count.
				hhead.put("Content-Length", Integer.toString(StringTools.toByteArray(json).length));
				hhead.put("Content-Type", "application/json");
				resp = http.writeAndRead(this.ip, uri, hparm, hhead, "POST", StringTools.toByteArray(json), true, true);
				String code = (String) resp.getHeaders().get("ResponseCode");
				if(!code.equalsIgnoreCase("200") && !code.equalsIgnoreCase("201")) isSuccess = false;
			}
		} catch(Exception ex) {
			logError(ex);
			isSuccess = false;
		} finally {
			if(http != null) {
				try {
					http.close();
				} catch(Exception ex) {		
				}
				http = null;
			}
		}
		return isSuccess;
	}
	
	/**
	 * Turns the file's records into flat JSON strings plus one key each. count is read from the
	 * first child of the root; records are indexed 0 to count-1, and without a count element both
	 * lists stay null.
	 */
	private final ESDataObject readFile(String type, String path) {
		ArrayList<String> ajsons = null;
		ArrayList<String> akeys = null;
		int count = 0;
		try {
			byte[] json = FileTools.readFromTextFile(path);
			JSONParser parser = new JSONParser(json);
			JSONElement eRoot = parser.getRootElement().getChild(0);
			JSONElement eCount = eRoot.getChild(0).getChild("count");
			if(eCount != null) {
				count = Integer.parseInt(eCount.getValue());
				for(int i = 0; i < count; i ++) {
					// a single record is not wrapped in an array
					JSONElement eRecord = count == 1 ? eRoot.getChild(0).getChild("record") : eRoot.getChild(0).getChild("record").getChild(i);
					StringBuilder sb = new StringBuilder(12288);
					sb.append("{");
					StringBuilder sbkey = new StringBuilder(40);
					// The key is the upper-case type followed by the values of DATE_LOGD,
					// REF_CONN, REF_REQS and REF_NODE in the order they appear, joined with no
					// separator.
					sbkey.append(type.toUpperCase());
					ArrayList<JSONElement> eItem = eRecord.getChildren();
					for(int x = 0; x < eItem.size(); x++) {
						JSONElement je = eItem.get(x);
						String nam = je.getName();
						String val = je.getValue();
						sb.append("\"" + nam + "\": ");
						if(nam.equalsIgnoreCase("DATE_LOGD") || nam.equalsIgnoreCase("REF_CONN") || nam.equalsIgnoreCase("REF_REQS") || nam.equalsIgnoreCase("REF_NODE")) {
							sbkey.append(val);
						}
						// Raw data fields hold hex ciphertext; the value 00 means no data and
						// becomes an empty string below.
						if(!val.equalsIgnoreCase("00") && (nam.equalsIgnoreCase("RAW_DATA_IN") || nam.equalsIgnoreCase("RAW_DATA_OU"))) {
							byte[] enc_data = StringTools.packHex(val);
							byte[] dec_data = null;
							if(enc_data != null) {
								// pad to a multiple of the AES block size
								if((enc_data.length & 15) != 0) {
									// Rounds up to the next multiple of 16 with zero bytes, since
									// NoPadding needs whole blocks: 20 bytes gives (20|15)+1 = 32.
									int data_length = (enc_data.length | 15) + 1;
									byte[] b = new byte[data_length];
									System.arraycopy(enc_data, 0, b, 0, enc_data.length);
									dec_data = getDecryptedData(b);
								} else {
									dec_data = getDecryptedData(enc_data);
								}
							}
							if((type.equalsIgnoreCase("KQ") && nam.equalsIgnoreCase("RAW_DATA_OU"))
									|| (type.equalsIgnoreCase("KS") && nam.equalsIgnoreCase("RAW_DATA_IN"))) {
								// Only KQ output and KS input go through fromCp037ByteArray and
								// sanitizeASCII; every other raw field is decoded by
								// StringTools.toString.
								val = Sanitizer.sanitizeASCII(StringTools.fromCp037ByteArray(dec_data));
							} else {
								val = StringTools.toString(dec_data);
							}
							val = val.trim();
							if(val.startsWith("<?xml version=\"")) {
								// XML payloads are flattened to text: tags removed, then runs of
								// two or more whitespace characters collapsed to one space.
								val = val.replaceAll("<[^>]+>", "");
								val = val.replaceAll("\\s{2,}", " ");
							} else if(val.startsWith("{") && val.endsWith("}")) {
								JSONParser jsonp = new JSONParser(StringTools.toByteArray(val));
								// A payload that looks like a JSON object is reparsed and written
								// back through the parser's toString.
								val = jsonp.getRootElement().toString();
							}
						} else if(val.equalsIgnoreCase("00")) {
							val = "";
						}
						// Every value is escaped by sanitizeJSONValue before being spliced into
						// the document; isString decides whether it is quoted.
						val = Sanitizer.sanitizeJSONValue(val).trim();
						if(je.isString()) {
							sb.append("\"" + val + "\",");
						} else {
							sb.append(val + ",");
						}
					}
					String outp = sb.toString();
					// Removes the trailing comma left after the last field before closing the
					// object.
					outp = outp.substring(0, outp.length() - 1);
					outp = outp + "}";
					if(ajsons == null) ajsons = new ArrayList<String>();
					if(akeys == null) akeys = new ArrayList<String>();
					ajsons.add(outp);
					akeys.add(sbkey.toString());
				}
			}
		} catch(Exception ex) {
			logError(ex);
			// a file that fails on any record is kept and none of it is sent
			ajsons = null;
			akeys = null;
		}
		return new ESDataObject(type, ajsons, akeys, path, count);
	}
	
	private final void initCipher(String key, String cipher, String iv, String mode) throws Exception {
		// The key comes from the string's bytes and the IV from hex; the cipher keeps this state
		// and returns to it after each finished decryption.
		SecretKey bsecretKey = new SecretKeySpec(StringTools.toByteArray(key), cipher);
		try {
			decryptCipher = Cipher.getInstance(mode);
			decryptCipher.init(Cipher.DECRYPT_MODE, bsecretKey, new IvParameterSpec(StringTools.packHex(iv)));
		} catch(Exception ex) {
			throw ex;
		} finally {
			bsecretKey = null;
		}
	}

	/**
	 * Streams data through the shared cipher until end of stream; at the end the cipher finishes
	 * and resets to its initial state, so each call decrypts from the same IV. The output is taken
	 * in finally before the stream is closed.
	 */
	private final byte[] getDecryptedData(byte[] data) throws Exception {
		byte[] buf;
		byte[] outputData = null;
		ByteArrayInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		CipherInputStream cipherInputStream = null;
		try {
			inputStream = new ByteArrayInputStream(data);
			outputStream = new ByteArrayOutputStream();
			cipherInputStream = new CipherInputStream(inputStream, decryptCipher);
			buf = new byte[1024];
			int bytesRead;
			while((bytesRead = cipherInputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, bytesRead);
			}
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(cipherInputStream != null) {
				try {
					cipherInputStream.close();
				} catch(Exception ex) {
				}
				cipherInputStream = null;
			}
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch(Exception ex) {
				}
				inputStream = null;
			}
			if(outputStream != null) {
				try {
					outputData = outputStream.toByteArray();
					outputStream.close();
				} catch(Exception ex) {
				}
				outputStream = null;
			}
		}
		return outputData;
	}
	
	private final void finishCipher() {
		decryptCipher = null;
	}
	
	private static final void logEvent(String msg) {
		System.out.println("["
						+ DATE_FORMAT.format(System.currentTimeMillis()) + "] "
						+ msg);
	}
	
	private static final void logError(Exception exp) {
		// The writer is flushed but not closed, since closing it would close System.out.
		PrintWriter pw = new PrintWriter(System.out);
		pw.print("["
						+ DATE_FORMAT.format(System.currentTimeMillis()) + "] ");
		exp.printStackTrace(pw);
		pw.flush();
	}
	
	/**
	 * Sets the stop flag and interrupts the thread so a sleeping loop wakes; the loop exits at its
	 * next check of isEnd.
	 */
	public final synchronized void shutdown() {
		isEnd = true;
		this.interrupt();
	}
	
	public static void main(String[] args) {
		try {
			VersionControl.printCopyright();
			logEvent("Running module Elastic Search Sync");
			// Arguments are host, port, ssl flag and directory; run is called directly, so polling
			// happens on the calling thread and main does not return until isEnd is set.
			ESDataBridge es = new ESDataBridge(args[0], Integer.parseInt(args[1]), Boolean.parseBoolean(args[2]), args[3]);
			es.run();			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
