/*
 * Stand-in for the TextMagic REST API (only POST /api/v2/messages), which SendSMSTextMagic
 * posts to. Plain HTTP on 127.0.0.1; accepts one API user and key; messages kept in memory.
 * Start: java -cp ... stubs.textmagic.TextMagicStandIn <port> <api user> <api key>
 */
package stubs.textmagic;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TextMagicStandIn {

	private final HttpServer server;
	private final String user;
	private final String key;
	/** Each recorded message: its form fields (phones cleaned, comma-joined) and the ids it got. */
	private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();

	public TextMagicStandIn(int port, String user, String key) throws IOException {
		this.user = user;
		this.key = key;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v2/messages", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized List<Map<String, String>> getMessages() {
		return new ArrayList<Map<String, String>>(messages);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String phones = Arrays.stream(form.getOrDefault("phones", "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
				.collect(Collectors.joining(","));
		ObjectNode out = new ObjectMapper().createObjectNode();
		int code;
		// Only a POST to exactly /api/v2/messages is served here. A GET there, which lists
		// messages in the real API, or a path below it, which reads one message there, gets 404 in
		// this stub.
		if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/api/v2/messages")) {
			code = 404;
			out.put("code", code).put("message", "Not found");
		} else if (!user.equals(ex.getRequestHeaders().getFirst("X-TM-Username")) || !key.equals(ex.getRequestHeaders().getFirst("X-TM-Key"))) {
			code = 401;
			out.put("code", code).put("message", "Unauthorized");
		} else if (form.getOrDefault("text", "").isEmpty() || phones.isEmpty()) {
			code = 400;
			out.put("code", code).put("message", "Validation Failed: text and at least one phone are required");
		} else {
			// ids count up per message; each id kind has its own range so a mix-up shows
			int n = messages.size() + 1;
			code = 201;
			form.put("phones", phones);
			form.put("id", "" + n);
			form.put("sessionId", "" + (1000 + n));
			form.put("bulkId", "" + (2000 + n));
			form.put("messageId", "" + (3000 + n));
			form.put("scheduleId", "" + (4000 + n));
			messages.add(form);
			out.put("id", n).put("href", "/api/v2/sessions/" + (1000 + n)).put("type", "session").put("sessionId", 1000 + n)
					.put("bulkId", 2000 + n).put("messageId", 3000 + n).put("scheduleId", 4000 + n);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + form + " -> " + code);
		byte[] resp = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, resp.length);
		ex.getResponseBody().write(resp);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.out.println("Usage: TextMagicStandIn <port> <api user> <api key>");
			return;
		}
		TextMagicStandIn tm = new TextMagicStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("TextMagic stand-in listening on 127.0.0.1:" + tm.getPort());
	}
}
