/*
 * Stand-in for an Elasticsearch node (its document API: POST/PUT and GET /<index>/<type>/<id>),
 * which ESDataBridge posts log records to. Plain HTTP on 127.0.0.1, documents kept in memory.
 * Start: java -cp ... stubs.elasticsearch.ElasticsearchStandIn [port, default 9200]
 */
package stubs.elasticsearch;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ElasticsearchStandIn {

	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
	private final HttpServer server;
	/** "index/type/id" -> document JSON, and its version. */
	private final Map<String, JsonNode> docs = new ConcurrentHashMap<String, JsonNode>();
	private final Map<String, Integer> versions = new ConcurrentHashMap<String, Integer>();

	public ElasticsearchStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The stored document as JSON text, null when there is none. */
	public String get(String index, String type, String id) {
		JsonNode doc = docs.get(index + "/" + type + "/" + id);
		return doc == null ? null : doc.toString();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring(1).split("/");
		String method = ex.getRequestMethod();
		byte[] body = ex.getRequestBody().readAllBytes();
		ObjectNode out = MAPPER.createObjectNode();
		int code;
		// Any path that is not three segments with a non-empty first one gets 400 here, such as /
		// or /_bulk or a search, all of which a real Elasticsearch node serves.
		if (p.length != 3 || p[0].isEmpty()) {
			code = 400;
			out.put("error", "expected /<index>/<type>/<id>");
		} else {
			String key = p[0] + "/" + p[1] + "/" + p[2];
			out.put("_index", p[0]).put("_type", p[1]).put("_id", p[2]);
			if (method.equals("GET")) {
				code = docs.containsKey(key) ? 200 : 404;
				out.put("found", code == 200);
				if (code == 200) {
					out.put("_version", versions.get(key)).set("_source", docs.get(key));
				}
			} else if (method.equals("POST") || method.equals("PUT")) {
				JsonNode doc = null;
				try {
					doc = MAPPER.readTree(body);
				} catch (IOException e) {
				}
				if (doc == null || !doc.isObject()) {
					code = 400;
					out.put("error", "failed to parse: body is not a JSON object");
				} else {
					code = docs.put(key, doc) == null ? 201 : 200;
					versions.merge(key, 1, Integer::sum);
					out.put("_version", versions.get(key)).put("result", code == 201 ? "created" : "updated");
				}
			} else {
				// DELETE and HEAD get 405 here, while a real node deletes the document or answers
				// whether it exists.
				code = 405;
				out.put("error", "method not allowed");
			}
		}
		System.out.println(method + " " + ex.getRequestURI() + " -> " + code);
		byte[] resp = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, resp.length);
		ex.getResponseBody().write(resp);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		ElasticsearchStandIn es = new ElasticsearchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
		System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + es.getPort());
	}
}
