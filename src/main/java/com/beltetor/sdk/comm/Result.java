/*
 * Holds one HTTP status and parsed body. The check methods read an error code only from a non-2xx
 * answer with an "error" object, so a success is never blacklisted or unauthorized.
 */
package com.beltetor.sdk.comm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authorization service's answer: its HTTP status and JSON body, either {"return": {...}} or
 * {"error": {"code", "message", "ok_to_reauth"}}.
 */
public class Result {
	private final int _statusCode;
	private final JSONObject _responseJson;

	public Result(int statusCode, JSONObject responseJson) {
		_statusCode = statusCode;
		_responseJson = responseJson;
	}

	public boolean isSuccessfulResponse() {
		// Only 2xx counts: 204 is a success, while 304 is not.
		return _statusCode >= 200 && _statusCode < 300;
	}

	public JSONObject getResponseJson() {
		return _responseJson;
	}

	public boolean checkForBlacklistedOrUnsupported(CommContext commContext) throws JSONException {
		String code = getErrorCode();

		return "BLACKLISTED".equals(code) || "UNSUPPORTED".equals(code);
	}

	public boolean checkForUnauthorizedAndOKToReAuth(CommContext commContext) throws JSONException {
		return "UNAUTHORIZED".equals(getErrorCode())
				&& _responseJson.getJSONObject("error").optBoolean("ok_to_reauth");
	}

	private String getErrorCode() throws JSONException {
		if (isSuccessfulResponse() || _responseJson == null || !_responseJson.has("error")) {
			return null;
		}

		return _responseJson.getJSONObject("error").getString("code");
	}
}
