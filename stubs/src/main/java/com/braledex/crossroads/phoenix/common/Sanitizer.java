/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.common;

/** Cleans text before it is put into hand-built JSON. */
public class Sanitizer {

	/** Every character outside printable ASCII (0x20-0x7E) becomes a space. */
	public static String sanitizeASCII(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			sb.append(c < 0x20 || c > 0x7e ? ' ' : c);
		}
		return sb.toString();
	}

	/** Escapes quotes, backslashes and control characters so the text can sit inside a JSON string. */
	public static String sanitizeJSONValue(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
