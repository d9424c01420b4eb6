/*
 * Static helpers that turn bytes and integers into lowercase hex text, work out command and
 * packed-field lengths, build display masks from edit codes and date/time format names, and split
 * field-length text into a length and a decimal count. createDateTimeFormat and updateFieldLength
 * share the static UPDATED_FLD_LEN, so updateFieldLength only reports something useful after a
 * createDateTimeFormat call has matched a mask. getFieldLength uses getPackedFoldedLen for packed
 * fields, and getDataStreamCmdTotalLen builds on hexConversion(int).
 */
package com.braledex.fenghuang.as400emulator;

import com.braledex.crossroads.phoenix.common.StringTools;

import java.util.Arrays;

public class Util {
	/**
	 * hexConversion only reaches the first sixteen entries, because every index is a nibble from 0
	 * to 15, so its output uses 0-9 and lowercase a-f.
	 */
	private final static char[]	BASE36		= new char[] { '0', '1', '2',
	                                                '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
	                                                'w', 'x', 'y', 'z' };

	/**
	 * Set by createDateTimeFormat when a mask matches and read back through updateFieldLength; a
	 * lookup that matches nothing leaves the previous value in place.
	 */
	public static int UPDATED_FLD_LEN = 0;
	
	/**
	 * Type codes are grouped by tens: 0-2 for binary and bitmap, 11-17 for numeric and 21 for
	 * character; getFieldLength tests against TYPE_NUMERIC_PACKED_IBM.
	 */
	public final static int TYPE_BINARY					= 0;
	public final static int TYPE_BITMAP					= 1;
	public final static int TYPE_BITMAP_PACKED			= 2;
	
	public final static int	TYPE_NUMERIC				= 11;
	public final static int TYPE_NUMERIC_PACKED_ISO		= 12;
	public final static int TYPE_NUMERIC_IBM			= 13;
	public final static int TYPE_NUMERIC_PACKED_IBM		= 14;
	public final static int TYPE_NUMERIC_SHORT			= 15;
	public final static int TYPE_NUMERIC_INTEGER		= 16;
	public final static int TYPE_NUMERIC_LONG			= 17;
	
	public final static int TYPE_CHARACTER				= 21;
	
	// Date time data format (DTFMT)
   	public final static String[][] DATE_TIME_DATA_FORMAT = { 
   																{ "ISO", "0000-00-00@2", "00.00.00@2" }, 
   																{ "EUR", "00.00.0000@2", "00.00.00@2" },
   																{ "JIS", "0000-00-00@2", "00:00:00@2" }, 
   																{ "HMS", "@0", "00:00:00@2" }, 
   																{ "JUL", "00/000@2", "@0" },
   																{ "MDY", "00/00/00@2", "@0" }, { "DMY", "00/00/00@2", "@0" },
   																{ "YMD", "00/00/00@2", "@0" }, { "CYMD", "000/00/00@2", "@0" },
   																{ "CMDY", "000/00/00@2", "@0" }, { "CDMY", "000/00/00@2", "@0" },
   																{ "LONGJUL", "0000/000@2", "@0" } 
   															};
   	
	static final String fileSeperator = System.getProperty("file.separator");
	static final String lineSeperator = System.getProperty("line.separator");
	static final String javaHome = System.getProperty("java.home");

	/**
	 * Each byte becomes two characters, high nibble first, so the result is twice as long as the
	 * input: for byte 0xC1, (b & 0xF0) >> 4 is 12, giving 'c', and b & 0x0F is 1, giving "c1".
	 */
	public static String hexConversion(byte[] bdata) {
		char[] c = null;

		try {
			c = new char[bdata.length << 1];
			int i = 0;
			for (byte b: bdata) {
				c[i++] = BASE36[(b & 0xF0) >> 4];
				c[i++] = BASE36[(b & 0x0F)];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new String(c);
	}
	
	public static String hexConversion(int bdata) {
		// The cast keeps only the low eight bits, so the result is always two characters: 300
		// (0x12C) gives "2c".
		return hexConversion(new byte[] { (byte) bdata });
	}
	
	public static String hexConversion(String data) {
		// Uppercases the text first, then hex-encodes the bytes returned by
		// StringTools.toCp037ByteArray at two characters per byte.
		data = hexConversion(StringTools.toCp037ByteArray(data.toUpperCase()));

		return data;
	}
	
	public static String commandLen(String commandLenHex, int add) {
		// Parses the hex text, adds the offset and returns unpadded lowercase hex: "1a" with add 6
		// is 26 + 6 = 32, returned as "20". Text that is not hex throws NumberFormatException.
		int commandLen = Integer.parseInt(commandLenHex, 16) + add;
		return Integer.toHexString(commandLen);
	}
	
	public static String getDataStreamCmdTotalLen(int dataLen) {
		char[] len = new char[4];
		char[] dlen = hexConversion(dataLen).toCharArray();
		
		Arrays.fill(len, '0');
		
		// Copies the digits right-aligned into the '0'-filled buffer; hexConversion(int) always
		// gives two characters, so 26 becomes "001a".
		int i = dlen.length - 1;
		for (int j = len.length - 1; j >= 0; j--, i--) {
			if (i >= 0) {
				len[j] = dlen[i];
			}
		}
		
		return new String(len);
	}
	
	public static int getPackedFoldedLen(String unfoldPackedFldLen) {
		// Two digits a byte and the sign in the last half byte: "7" gives 4 and "8" gives 5.
		return Integer.parseInt(unfoldPackedFldLen) / 2 + 1;
	}
	
	public static String createEdtcde(String edtcde, int length, int decimal) {
		StringBuilder sb = new StringBuilder();
		
		// edit word when longer than one character, otherwise a single edit code
		if (edtcde.length() != 1) {
			// Drops the first and last characters, then keeps only blanks (as '0') and '-' from
			// what remains: "'  -'" has the inner text "  -", which gives "00-". Every other
			// character is skipped.
			char[] code = edtcde.substring(1, edtcde.length() - 1).toCharArray();
			
			for ( int i = 0; i < code.length; i++ ) {
				switch(code[i]) {
					case 0x20:	// blanks are shown as '0'
						sb.append("0");
						break;
					case 0x2D:
						sb.append("-");	// for minus sign
						break;
					default:	
						break;
				}
			}					

		} else {
			
			// The match ignores case, so 'Z' or 'z' yields length '#' characters (length 5 gives
			// "#####"), and any other code yields an empty string.
			char code = edtcde.toUpperCase().charAt(0);
			
			switch(code) {
				case 'Z':
					for (int i = 0; i < length; i++) {
						sb.append("#");
					}
					break;
				default:	
					break;
			}
			
		}
		
		return sb.toString();
	}
	
	public static String createDateTimeFormat(String format, int length, int decimal) {
		StringBuilder sb = new StringBuilder();
		String val = "";
		
		// Each row holds a name, a date mask and a time mask, and the date mask is tried first. A
		// mask is the text before '@' and must have exactly length characters; the number after
		// '@' goes into UPDATED_FLD_LEN. "ISO" with length 10 gives "0000-00-00" and 2, with
		// length 8 it gives "00.00.00" and 2. When nothing matches the result is an empty string.
		for ( int i = 0; i < DATE_TIME_DATA_FORMAT.length; i++ ) {
			if (format.equalsIgnoreCase(DATE_TIME_DATA_FORMAT[i][0])) {
				if ( length == (val = DATE_TIME_DATA_FORMAT[i][1].substring(0, DATE_TIME_DATA_FORMAT[i][1].indexOf("@"))).length() ) {
					UPDATED_FLD_LEN = Integer.parseInt(DATE_TIME_DATA_FORMAT[i][1].substring(val.length() + 1));
					sb.append(val);
					break;
				} else if ( length == (val = DATE_TIME_DATA_FORMAT[i][2].substring(0, DATE_TIME_DATA_FORMAT[i][2].indexOf("@"))).length() ) {
					UPDATED_FLD_LEN = Integer.parseInt(DATE_TIME_DATA_FORMAT[i][2].substring(val.length() + 1));
					sb.append(val);
					break;
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns what the latest matching createDateTimeFormat call stored, or 0 if no call has
	 * matched yet.
	 */
	public static int updateFieldLength() {
		return UPDATED_FLD_LEN;
	}

	public static int[] getFieldLength(String fieldLength, int originalDatatype) {
		char[] len = fieldLength.toCharArray();
		int[] val = new int[2];
		
		// A non-blank third character followed by a blank fourth marks the length-and-decimals
		// form, so the text needs at least four characters. Otherwise the whole trimmed text is
		// the length and the decimals are 0: "  10" gives 10 and 0.
		if (len[2] != ' ' && len[3] == ' ') {
			// For a packed field only the length is folded, so "  7 2" gives 4 and 2.
			if(originalDatatype == TYPE_NUMERIC_PACKED_IBM) {
				val[0] = getPackedFoldedLen(fieldLength.substring(0, 3).trim());
			} else {
				// Types that are not packed keep the length as written, so "  7 2" gives 7 and 2.
				val[0] = Integer.parseInt(fieldLength.substring(0, 3).trim());
			}
			val[1] = Integer.parseInt(fieldLength.substring(3, fieldLength.length()).trim());
		} else {
			val[0] = Integer.parseInt(fieldLength.trim());
			val[1] = 0;
		}
		
		return val;
	}

	/**
	 * Sets ex as the cause of a new Exception whose message is errorTitle. The result is returned,
	 * not thrown, so the caller has to throw it.
	 */
	public static Exception generateError(Exception ex, String errorTitle) {
		Exception e = new Exception( errorTitle );
		e.initCause( ex );
		
		return e;
	}
}
