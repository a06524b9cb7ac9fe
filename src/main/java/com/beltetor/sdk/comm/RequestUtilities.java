package com.beltetor.sdk.comm;

import com.beltetor.sdk.exceptions.ServiceException;

import org.json.JSONObject;

public final class RequestUtilities {
	private RequestUtilities() {
	}

	/**
	 * The error that a failed answer carries, or null for a success or an answer with no error.
	 */
	public static ServiceException getServicesException(Result result) {
		JSONObject error = null;

		// A 2xx answer, or one without an "error" object, gives null, so callers need their own
		// fallback.
		if (result != null && !result.isSuccessfulResponse() && result.getResponseJson() != null) {
			error = result.getResponseJson().optJSONObject("error");
		}

		if (error == null) {
			return null;
		}

		// A missing code or message becomes an empty string, e.g. ": " when both are missing.
		return new ServiceException(String.format("%1$s: %2$s", error.optString("code"),
				error.optString("message")));
	}
}
