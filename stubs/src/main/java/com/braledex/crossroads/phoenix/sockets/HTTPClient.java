/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.sockets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.braledex.crossroads.phoenix.parser.HTTPParser;

/** HTTP/1.1 over a plain or TLS socket; one connection per request. */
public class HTTPClient {

	private final String host;
	private final int port;
	private final boolean ssl;
	private final int connectTimeout;
	private final int responseTimeout;
	private Socket socket;

	public HTTPClient(String host, int port, boolean ssl, int connectTimeoutMs, int responseTimeoutMs) {
		this.host = host;
		this.port = port;
		this.ssl = ssl;
		this.connectTimeout = connectTimeoutMs;
		this.responseTimeout = responseTimeoutMs;
	}

	/**
	 * Sends one request and reads its response; null when the server closed without answering.
	 * The caller sets Content-Type and Content-Length; Host and Connection are added when absent.
	 */
	public HTTPMessage writeAndRead(String host, String uri, HashMap<String, String> queryParams, HashMap<String, String> headers,
			String method, byte[] body, boolean b7, boolean b8) throws Exception {
		close();
		connect();
		StringBuilder sb = new StringBuilder(method + " " + uri);
		String sep = uri.contains("?") ? "&" : "?";
		for (Map.Entry<String, String> e : queryParams.entrySet()) {
			sb.append(sep + URLEncoder.encode(e.getKey(), "UTF-8") + "=" + URLEncoder.encode(e.getValue(), "UTF-8"));
			sep = "&";
		}
		sb.append(" HTTP/1.1\r\n");
		HashMap<String, String> h = new HashMap<String, String>();
		h.put("Host", host + (port == (ssl ? 443 : 80) ? "" : ":" + port));
		h.put("Connection", "close");
		for (Map.Entry<String, String> e : headers.entrySet()) {
			h.keySet().removeIf(k -> k.equalsIgnoreCase(e.getKey()));
			h.put(e.getKey(), e.getValue());
		}
		for (Map.Entry<String, String> e : h.entrySet()) {
			sb.append(e.getKey() + ": " + e.getValue() + "\r\n");
		}
		sb.append("\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (body != null) {
			out.write(body);
		}
		out.flush();

		InputStream in = new BufferedInputStream(socket.getInputStream());
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			head.write(c);
			if (c == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				break;
			}
		}
		if (head.size() == 0) {
			return null;
		}
		byte[] header = head.toByteArray();
		HashMap<String, Object> rh = new HashMap<String, Object>(new HTTPParser(header).getHeaders());
		String status = new String(header, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
		String code = status.split(" +")[1];
		rh.put("ResponseCode", code);
		byte[] data;
		if (method.equalsIgnoreCase("HEAD") || code.startsWith("1") || code.equals("204") || code.equals("304")) {
			data = new byte[0];
		} else {
			// Content-Length bytes, else the rest of the stream (chunked or not; Connection: close)
			String length = null;
			for (String k : rh.keySet()) {
				length = k.equalsIgnoreCase("Content-Length") ? (String) rh.get(k) : length;
			}
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			raw.write(header);
			raw.write(length != null ? in.readNBytes(Integer.parseInt(length)) : in.readAllBytes());
			data = new HTTPParser(raw.toByteArray()).getRawBody();
		}
		close();
		return new HTTPMessage(header, rh, data.length == 0 ? null : data);
	}

	private void connect() throws Exception {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), connectTimeout);
		s.setSoTimeout(responseTimeout);
		if (ssl) {
			SSLSocket t = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
			SSLParameters p = t.getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			t.setSSLParameters(p);
			t.startHandshake();
			s = t;
		}
		socket = s;
	}

	public void close() throws Exception {
		if (socket != null) {
			Socket s = socket;
			socket = null;
			s.close();
		}
	}
}
