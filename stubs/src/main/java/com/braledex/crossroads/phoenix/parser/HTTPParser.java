/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/** Splits a raw HTTP response into its headers (names keep their case) and its body. */
public class HTTPParser {

	private final HashMap<String, String> headers = new HashMap<String, String>();
	private final byte[] body;

	public HTTPParser(byte[] raw) throws Exception {
		InputStream in = new ByteArrayInputStream(raw);
		readLine(in); // status line
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		String length = header("Content-Length");
		if ("chunked".equalsIgnoreCase(header("Transfer-Encoding"))) {
			body = dechunk(in);
		} else if (length != null) {
			body = in.readNBytes(Integer.parseInt(length));
		} else {
			body = in.readAllBytes();
		}
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public byte[] getRawBody() {
		return body;
	}

	private String header(String name) {
		for (String k : headers.keySet()) {
			if (k.equalsIgnoreCase(name)) {
				return headers.get(k);
			}
		}
		return null;
	}

	private static byte[] dechunk(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String line;
		while ((line = readLine(in)) != null) {
			int size = Integer.parseInt(line.split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			out.write(in.readNBytes(size));
			readLine(in);
		}
		return out.toByteArray();
	}

	/** A line without its CR LF; null at the end of the data. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			b.write(c);
		}
		if (c < 0 && b.size() == 0) {
			return null;
		}
		byte[] l = b.toByteArray();
		int n = l.length > 0 && l[l.length - 1] == '\r' ? l.length - 1 : l.length;
		return new String(Arrays.copyOf(l, n), StandardCharsets.ISO_8859_1);
	}
}
