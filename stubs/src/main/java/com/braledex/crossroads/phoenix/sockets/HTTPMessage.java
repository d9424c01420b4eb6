/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.sockets;

import java.util.Map;

/** A response read by HTTPClient. */
public class HTTPMessage {

	private final byte[] header;
	private final Map<String, Object> headers;
	private final byte[] data;

	HTTPMessage(byte[] header, Map<String, Object> headers, byte[] data) {
		this.header = header;
		this.headers = headers;
		this.data = data;
	}

	/** Header names as received, plus "ResponseCode" holding the status code; every value is a String. */
	public Map<String, Object> getHeaders() {
		return headers;
	}

	/** The raw status line and header lines. */
	public byte[] getHeader() {
		return header;
	}

	/** The body; null when there is none. */
	public byte[] getData() {
		return data;
	}
}
