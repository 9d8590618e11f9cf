// Stand-in for the app-builder server (www.appserver.example): answers the app's calls from a data file and the query.
package appserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	// Data file: {"tabs"|"coupons"|"qrcoupons"|"events"|"email_photo"|"stat_fields"|"fan_wall"|"fan_wall_comments"|"messages"|"gallery": [{"app_code", "tab_id"?, the fields that JsonParserUtils reads}]}
	private static final String JSON = "application/json; charset=utf-8";
	private static final String[] KEYS = {"app_code", "tab_id", "id", "parent_id"};
	private final JSONObject data;
	private final File imageDir;
	private final HttpServer server;
	private int lastId;

	private AppServer(File dataFile) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		imageDir = new File(dataFile.getAbsoluteFile().getParentFile(), "gallery_images");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public static AppServer start(File dataFile) throws IOException {
		final AppServer appServer = new AppServer(dataFile);
		appServer.server.start();
		return appServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getRawPath();
		final String rawQuery = exchange.getRequestURI().getRawQuery();
		final Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			final String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		if (path.startsWith("/gallery_images/")) {
			final File file = new File(imageDir, path.substring(16));
			final boolean found = file.getName().equals(path.substring(16)) && file.getName().endsWith(".jpg") && file.isFile();
			send(exchange, found ? 200 : 404, "image/jpeg", found ? Files.readAllBytes(file.toPath()) : null);
			return;
		}
		try {
			final Object answer = answer(path.startsWith("/iphone/") && path.endsWith(".php") ? path.substring(8, path.length() - 4) : "", query);
			final boolean ok = answer instanceof JSONObject || answer instanceof JSONArray;
			send(exchange, ok ? 200 : answer == null ? 404 : (Integer) answer, JSON, ok ? answer.toString().getBytes(UTF_8) : null);
		} catch (JSONException e) {
			send(exchange, 500, JSON, null);
		}
	}

	private Object answer(String name, Map<String, String> q) throws JSONException {
		switch (name) {
			case "tabs": case "gallery": return list(name, q, null);
			case "coupons": case "qrcoupons": return list(name, q, "No coupons");
			case "events": return list(name, q, "no events");
			case "messages": return list(name, q, "No messages");
			case "coupon_detail": case "qrcoupon_detail": case "email_photo": case "stat_fields": return first(name.replace("_detail", "s"), q);
			case "event_detail":
				final JSONObject event = first("events", q);
				return event == null || !event.has("description") ? event : new JSONObject(event.toString()).put("description", URLEncoder.encode(event.optString("description"), UTF_8));
			case "fan_wall":
				final JSONArray walls = new JSONArray();
				for (JSONObject setup : filter("fan_wall", q, "app_code")) {
					walls.put(new JSONObject(setup.toString()).put("comments", new JSONArray(filter("fan_wall_comments", q, KEYS))));
				}
				return walls;
			case "fan_wall_post":
				if (q.getOrDefault("name", "").isEmpty() || q.getOrDefault("comment", "").isEmpty()) {
					return 400;
				}
				records("fan_wall_comments").put(new JSONObject().put("id", "post" + ++lastId).put("parent_id", norm(q.get("parent_id")))
						.put("name", q.get("name")).put("text", q.get("comment")).put("app_code", norm(q.get("app_code"))).put("tab_id", norm(q.get("tab_id"))));
				return new JSONObject().put("result", "ok");
			default: return null;
		}
	}

	private JSONArray list(String collection, Map<String, String> q, String placeholder) throws JSONException {
		final List<JSONObject> found = filter(collection, q, KEYS);
		return found.isEmpty() && placeholder != null ? new JSONArray().put(new JSONObject().put("title", placeholder)) : new JSONArray(found);
	}

	private JSONObject first(String collection, Map<String, String> q) throws JSONException {
		final List<JSONObject> found = filter(collection, q, KEYS);
		return found.isEmpty() ? null : found.get(0);
	}

	private List<JSONObject> filter(String collection, Map<String, String> q, String... keys) throws JSONException {
		final JSONArray records = records(collection);
		final List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < records.length(); i++) {
			boolean match = true;
			for (String key : keys) {
				match &= !q.containsKey(key) || norm(records.getJSONObject(i).optString(key, "")).equals(norm(q.get(key)));
			}
			if (match) {
				found.add(records.getJSONObject(i));
			}
		}
		return found;
	}

	private JSONArray records(String collection) throws JSONException {
		if (!data.has(collection)) {
			data.put(collection, new JSONArray());
		}
		return data.getJSONArray(collection);
	}

	private static String norm(String value) {
		return value == null || value.equals("null") ? "" : value;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
