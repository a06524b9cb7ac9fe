/*
 * Builds JSON request bodies from a provider's filter and data, then POSTs them to paths under the
 * base URL in the app manifest's meta-data, on a pool of daemon threads. Each call returns at once
 * as an Operation, whose get() yields the HTTP status and parsed body. authorize stores the
 * returned token on the CommContext. Every other call reads that token as its bearer token when
 * its task runs, not when it is queued.
 */
package com.beltetor.sdk.comm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beltetor.sdk.comm.auth.AppAuthorizationProviderInterface;
import com.beltetor.sdk.comm.auth.UserAuthProviderInterface;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.exceptions.CommunicationException;
import com.beltetor.sdk.utilities.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls to the authorization service. Its base URL is the manifest's
 * com.beltetor.sdk.AUTH_SERVICE_URL meta-data; each call POSTs the provider's filter and data as
 * JSON and, but for authorize, the CommContext's auth token as a bearer token.
 */
public class AuthorizationServiceProxy {
	/**
	 * The value is joined to the path with no separator added, so a base URL without a trailing
	 * slash runs straight into the path.
	 */
	private static final String _MetadataKeyServiceUrl = "com.beltetor.sdk.AUTH_SERVICE_URL";

	/**
	 * Created lazily by getInstance; it is synchronized, so two first callers cannot each create
	 * one.
	 */
	private static AuthorizationServiceProxy _Instance = null;

	/**
	 * A cached pool makes threads on demand and reuses idle ones. Daemon threads do not keep the
	 * JVM alive for requests still running.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "Auth Service Request Thread");
			thread.setDaemon(true);
			return thread;
		}
	});

	private AuthorizationServiceProxy() {
	}

	public static synchronized AuthorizationServiceProxy getInstance() {
		if (_Instance == null) {
			_Instance = new AuthorizationServiceProxy();
		}

		return _Instance;
	}

	/**
	 * Authorizes the application; a successful answer's token is set on the CommContext.
	 */
	public Operation authorize(final CommContext commContext, AppAuthorizationProviderInterface provider) {
		// The body is built on the caller's thread, so missing provider data throws from authorize
		// itself rather than through the Operation.
		final JSONObject body = getRequestBody(provider.getProviderFilter(), provider.getProviderData(), null);

		return execute(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				Result result = post(commContext, "authorize", body, false);

				if (result.isSuccessfulResponse()) {
					// A success without return.token throws JSONException inside the task, and
					// get() then reports it wrapped in an ExecutionException.
					commContext.setAuthToken(result.getResponseJson().getJSONObject("return").getString("token"));
				}

				return result;
			}
		});
	}

	public Operation userAccessFind(CommContext commContext, UserAuthProviderInterface provider) {
		return send(commContext, "user_accesses/find",
				getRequestBody(provider.getProviderFilter(), provider.getProviderData(), null));
	}

	public Operation userAccessEnsure(CommContext commContext, UserAuthProviderInterface provider) {
		return send(commContext, "user_accesses/ensure",
				getRequestBody(provider.getProviderFilter(), provider.getProviderData(), null));
	}

	/**
	 * Unlike find and ensure, validate also sends the user access ID being checked.
	 */
	public Operation userAccessValidate(CommContext commContext, String userAccessId,
			UserAuthProviderInterface provider) {
		return send(commContext, "user_accesses/validate",
				getRequestBody(provider.getProviderFilter(), provider.getProviderData(), userAccessId));
	}

	/**
	 * The licences of the user whose access ID the CommContext holds.
	 */
	public Operation licenses(CommContext commContext) {
		// With a null filter no provider_data is added, so the body carries only user_access_id.
		return send(commContext, "licenses", getRequestBody(null, null, commContext.getUserAccessId()));
	}

	/**
	 * Used by every call except authorize; each of these requests sends the bearer header.
	 */
	private Operation send(final CommContext commContext, final String path, final JSONObject body) {
		return execute(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return post(commContext, path, body, true);
			}
		});
	}

	private Operation execute(Callable<Result> request) {
		// Operation is a FutureTask: the pool runs it, and the caller blocks in get() for the
		// Result.
		Operation operation = new Operation(request);
		_executor.execute(operation);
		return operation;
	}

	private static JSONObject getRequestBody(String providerFilter, Map<String, MetadataValue> providerData,
			String userAccessId) {
		try {
			JSONObject body = new JSONObject();
			// org.json's put with a null value leaves the key out, so a null filter or ID is
			// simply absent from the body.
			body.put("provider_filter", providerFilter);
			body.put("user_access_id", userAccessId);

			if (providerFilter != null) {
				// A filter without data is refused, because the service would get a provider name
				// with nothing to match.
				if (providerData == null) {
					throw new IllegalArgumentException(String.format(
							"AuthFlow: no provider data for the '%1$s' provider", providerFilter));
				}

				JSONObject data = new JSONObject();
				for (Map.Entry<String, MetadataValue> entry : providerData.entrySet()) {
					// Each entry becomes an object such as "sdk.platform": {"value": "android",
					// "reliability": "AVAILABLE"}; a null value drops the "value" key.
					data.put(entry.getKey(), new JSONObject()
							.put("value", entry.getValue().getValue())
							.put("reliability", entry.getValue().getReliability().name()));
				}
				body.put("provider_data", data);
			}

			return body;
		} catch (JSONException e) {
			throw new CommunicationException(e);
		}
	}

	private static Result post(CommContext commContext, String path, JSONObject body, boolean withBearerToken)
			throws IOException, JSONException, PackageManager.NameNotFoundException {
		Context context = commContext.getApplicationContext();
		// The meta-data is read again on every request; a missing package surfaces as
		// NameNotFoundException through the Operation.
		String baseUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString(_MetadataKeyServiceUrl);

		Log.d(Constants.TAG, String.format("AuthFlow: POST %1$s%2$s", baseUrl, path));

		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			if (withBearerToken) {
				connection.setRequestProperty("Authorization", "Bearer " + commContext.getAuthToken());
			}

			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}

			int statusCode = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, which may be null. In that
			// case the body stays empty.
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null) {
				try {
					byte[] buffer = new byte[4096];
					for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
						text.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
			}

			String responseText = text.toString("UTF-8");
			Log.d(Constants.TAG, String.format("AuthFlow: %1$s answered %2$d", path, statusCode));

			// An empty body gives a null JSON object; a non-JSON body throws JSONException into
			// the Operation.
			return new Result(statusCode, responseText.length() > 0 ? new JSONObject(responseText) : null);
		} finally {
			// Disconnecting in finally releases the connection even when reading or parsing fails.
			connection.disconnect();
		}
	}
}
