package com.beltetor.sdk.stub;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the remote authorization service, which can't be had here. A small in-process HTTP
 * server on the port of the manifest's com.beltetor.sdk.AUTH_SERVICE_URL setting; it keeps its
 * tokens and user accesses in memory and computes each answer from the request. It grants no
 * licences: the billing side always answers unpaid.
 */
public class AuthorizationServiceStandIn implements HttpHandler {
	public static final long TOKEN_TTL = 86400000L;

	private final HttpServer _server;
	private final Set<String> _blacklistedDeviceIds;
	private final Set<String> _tokens = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, String> _userAccessIds = new ConcurrentHashMap<String, String>();
	private final List<String> _calls = Collections.synchronizedList(new ArrayList<String>());

	private AuthorizationServiceStandIn(int port, String... blacklistedDeviceIds) throws IOException {
		_blacklistedDeviceIds = new HashSet<String>(Arrays.asList(blacklistedDeviceIds));
		_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		_server.createContext("/", this);
		_server.start();
	}

	/**
	 * Starts the stand-in where the app's manifest setting points; the given Android IDs are
	 * blacklisted devices.
	 */
	public static AuthorizationServiceStandIn start(Context context, String... blacklistedDeviceIds)
			throws IOException, PackageManager.NameNotFoundException {
		String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("com.beltetor.sdk.AUTH_SERVICE_URL");

		return new AuthorizationServiceStandIn(URI.create(url).getPort(), blacklistedDeviceIds);
	}

	public void stop() {
		_server.stop(0);
	}

	/**
	 * The paths called so far, in order.
	 */
	public List<String> getCalls() {
		synchronized (_calls) {
			return new ArrayList<String>(_calls);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		_calls.add(path);

		int status = 200;
		JSONObject answer;

		try {
			JSONObject request = new JSONObject(readBody(exchange.getRequestBody()));
			JSONObject providerData = request.optJSONObject("provider_data");
			String bearer = exchange.getRequestHeaders().getFirst("Authorization");

			if (_blacklistedDeviceIds.contains(getValue(providerData, "device.android_id"))) {
				status = 403;
				answer = error("BLACKLISTED", "this device is blacklisted", false);
			} else if (path.equals("authorize")) {
				String token = UUID.randomUUID().toString();
				_tokens.add(token);
				answer = success(new JSONObject().put("token", token)
						.put("capabilities", new JSONArray().put(new JSONObject()
								.put("key", "user_access_filters").put("value", "android_account,device_user"))));
			} else if (bearer == null || !_tokens.contains(bearer.replaceFirst("^Bearer ", ""))) {
				status = 401;
				answer = error("UNAUTHORIZED", "unknown bearer token", true);
			} else if (path.equals("licenses")) {
				answer = new JSONObject().put("return", new JSONObject().put("licenses", new JSONArray()));
			} else if (path.startsWith("user_accesses/")) {
				String identity = getIdentity(request.optString("provider_filter"), providerData);
				String userAccessId = identity != null ? _userAccessIds.get(identity) : null;

				if (identity == null) {
					status = 400;
					answer = error("MISSING_IDENTITY", "the request names no identity", false);
				} else if (path.equals("user_accesses/ensure")) {
					if (userAccessId == null) {
						userAccessId = UUID.randomUUID().toString();
						_userAccessIds.put(identity, userAccessId);
					}
					answer = success(new JSONObject().put("user_access_id", userAccessId));
				} else if (path.equals("user_accesses/find") && userAccessId != null) {
					answer = success(new JSONObject().put("user_access_id", userAccessId));
				} else if (path.equals("user_accesses/find")) {
					status = 404;
					answer = error("NOT_FOUND", "no user access for this identity", false);
				} else if (path.equals("user_accesses/validate")
						&& request.optString("user_access_id").equals(userAccessId)) {
					answer = success(new JSONObject().put("user_access_id", userAccessId));
				} else if (path.equals("user_accesses/validate")) {
					status = 401;
					answer = error("UNAUTHORIZED", "the user access ID is not this identity's", true);
				} else {
					status = 404;
					answer = error("NOT_FOUND", "no such call", false);
				}
			} else {
				status = 404;
				answer = error("NOT_FOUND", "no such call", false);
			}
		} catch (JSONException e) {
			status = 400;
			answer = new JSONObject();
		}

		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String getIdentity(String providerFilter, JSONObject providerData) {
		String value = null;

		if (providerFilter.equals("android_account")) {
			value = getValue(providerData, "android.account.name");
		} else if (providerFilter.equals("device_user")) {
			value = getValue(providerData, "device.android_id");
		}

		return value != null ? providerFilter + ":" + value : null;
	}

	private static String getValue(JSONObject providerData, String key) {
		JSONObject value = providerData != null ? providerData.optJSONObject(key) : null;

		if (value == null || !"AVAILABLE".equals(value.optString("reliability")) || value.isNull("value")) {
			return null;
		}

		return value.optString("value");
	}

	private static JSONObject success(JSONObject returned) throws JSONException {
		returned.put("claims", new JSONArray().put(new JSONObject().put("key", "ExpiresOn")
				.put("value", System.currentTimeMillis() + TOKEN_TTL)));

		return new JSONObject().put("return", returned);
	}

	private static JSONObject error(String code, String message, boolean okToReauth) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
				.put("ok_to_reauth", okToReauth));
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
			bytes.write(buffer, 0, read);
		}
		in.close();

		return bytes.toString("UTF-8");
	}
}
