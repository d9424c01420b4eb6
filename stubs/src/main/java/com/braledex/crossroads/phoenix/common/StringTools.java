/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/** String and byte conversions. */
public class StringTools {

	public static final Charset CP037 = Charset.forName("Cp037");

	public static byte[] toCp037ByteArray(String s) {
		return s.getBytes(CP037);
	}

	public static String fromCp037ByteArray(byte[] b) {
		return new String(b, CP037);
	}

	/** Hex text ("fffb27") to bytes; null for text that is not hex. */
	public static byte[] packHex(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** Lower-case hex of the bytes; null (an SQL NULL from ResultSet.getBytes) gives null. */
	public static String unpackHex(byte[] b) {
		if (b == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	public static byte[] toByteArray(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String toString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String[] tokenize(String s, String delim) {
		StringTokenizer st = new StringTokenizer(s, delim);
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = st.nextToken();
		}
		return out;
	}

	/** Splits on delim and trims each part; the third argument is unused (callers pass null). */
	public static ArrayList<String> parseDelimiter(String s, String delim, String unused) {
		ArrayList<String> out = new ArrayList<String>();
		for (String part : s.split(Pattern.quote(delim), -1)) {
			out.add(part.trim());
		}
		return out;
	}

	/** Indents an XML document, one element a line. */
	public static String formatNiceXML(String xml) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		StringWriter w = new StringWriter();
		t.transform(new StreamSource(new StringReader(xml.trim())), new StreamResult(w));
		return w.toString().replaceAll("(?m)^[ \t]*\r?\n", "");
	}
}
