/*
 * Stand-in for the RTC platform (not the real one): its REST API, the SIP proxies that it hands
 * out and its call-log service, as an HTTP server on a free loopback port, for one app. The SIP
 * side is the engine stand-in's loopback network (jni.sip.SipNetwork), which takes registrations
 * only at the proxies served here, with a capability token issued here. Group calls go to its
 * conference (Conference).
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import jni.sip.SipNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtcPlatform {
	private final String appId;
	private final String appKey;
	private HttpServer server;
	private String primaryProxy;
	private String backupProxy;
	/** token -> the appAccountID that it was issued for */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final List<JSONObject> callLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final Conference conference;
	/** how far this server's clock is ahead of the device's (a negative value: behind) */
	public volatile long clockSkewMs = 0;

	public RtcPlatform(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
		this.conference = new Conference(this, appId);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "rtc-platform");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		int port = server.getAddress().getPort();
		primaryProxy = host + ":" + (port + 1);
		backupProxy = host + ":" + (port + 2);
		SipNetwork.serveProxies(Arrays.asList(primaryProxy, backupProxy));
	}

	public void stop() {
		SipNetwork.serveProxies(Collections.<String>emptyList());
		server.stop(0);
	}

	/** "host:port" of the REST API, the address server and the log service */
	public String address() {
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public String backupProxy() {
		return backupProxy;
	}

	/** the call records that devices uploaded, oldest first */
	public List<JSONObject> callLogs() {
		synchronized (callLogs) {
			return new ArrayList<JSONObject>(callLogs);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject answer;
		try {
			answer = route(ex);
		} catch (JSONException | RuntimeException e) {
			answer = result(400, "bad request: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** every answer carries the time of the request: "yyyy-MM-dd HH:mm:ss:SSS" */
	JSONObject result(int code, String reason) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		try {
			return new JSONObject().put("code", code).put("reason", reason)
					.put("requestId", format.format(new Date(System.currentTimeMillis() + clockSkewMs)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject route(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String body = read(ex.getRequestBody());
		if (path.equals("/logservice/log/upload")) {
			callLogs.add(new JSONObject(body));
			return result(0, "OK");
		}
		int at = path.indexOf("/ApplicationID/");
		if (at < 0)
			return result(404, "no such resource");
		List<String> parts = Arrays.asList(path.substring(at + "/ApplicationID/".length()).split("/"));
		if (!parts.get(0).equals(appId))
			return result(404, "no such application");
		Map<String, String> auth = authorization(ex.getRequestHeaders().getFirst("authorization"));
		String realm = auth.get("realm");
		if (parts.size() == 2 && "AppServer".equals(realm)) {
			if (!appId.equals(auth.get("ApplicationId")) || !appKey.equals(auth.get("APP_Key")))
				return result(403, "wrong application key");
			if (method.equals("GET") && parts.get(1).equals("ServerAddress"))
				return serverAddress();
			if (method.equals("POST") && parts.get(1).equals("CapabilityToken"))
				return token(new JSONObject(body));
		}
		if (!"AppClient".equals(realm) || !tokens.containsKey(String.valueOf(auth.get("Token"))))
			return result(401, "no valid token");
		if (parts.size() == 2 && method.equals("POST") && parts.get(1).equals("UserStatus"))
			return userStatus(new JSONObject(body));
		return conference.handle(method, parts.subList(1, parts.size()), body);
	}

	private JSONObject serverAddress() throws JSONException {
		JSONArray list = new JSONArray();
		list.put(server("REST", "HTTP", address()));
		list.put(server("Proxy", "TCP", primaryProxy));
		list.put(server("Proxy", "TCP", backupProxy));
		list.put(server("uploadPar", "HTTP", address()));
		return result(0, "OK").put("code", "0").put("serverInfolist", list);
	}

	private static JSONObject server(String type, String transport, String address) throws JSONException {
		return new JSONObject().put("serverType", type).put("transPortType", transport)
				.put("address", new JSONArray().put(address));
	}

	private JSONObject token(JSONObject request) throws JSONException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, request.getString("appAccountID"));
		SipNetwork.issueToken(token, request.getString("appAccountID").replace("@", "~") + "~" + appId);
		return result(0, "OK").put("capabilityToken", token);
	}

	private JSONObject userStatus(JSONObject request) throws JSONException {
		JSONArray list = new JSONArray();
		for (String id : request.getString("appAccountidListStr").split(",")) {
			if (!id.trim().isEmpty())
				list.put(new JSONObject().put("appAccountID", id.trim())
						.put("presence", SipNetwork.isOnline(id.trim()) ? "online" : "offline"));
		}
		return result(0, "OK").put("userStatusList", list);
	}

	private static Map<String, String> authorization(String header) {
		Map<String, String> fields = new HashMap<String, String>();
		if (header != null) {
			for (String field : header.split(",")) {
				int eq = field.indexOf('=');
				if (eq > 0)
					fields.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
			}
		}
		return fields;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
