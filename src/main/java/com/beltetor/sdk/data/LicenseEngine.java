/*
 * Fetches the user's licences through the proxy's licences call, blocking on its Operation. It
 * stores the returned JSON array as text, with the check time, in a private SharedPreferences
 * file. The stored timestamp gates later calls: after one successful check, only a forced call
 * asks the service again.
 */
package com.beltetor.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.exceptions.ServiceException;
import com.beltetor.sdk.utilities.Constants;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/**
 * Keeps the user's product licences from the service in the client preferences, with the time
 * they were last checked.
 */
public class LicenseEngine {
	private static final String _PreferencesName = "GetJarClientPrefs";
	private static final String _KeyLicenseCheckTimestamp = "licenseCheckTimestamp";
	private static final String _KeyLicenses = "licenses";

	private final CommContext _commContext;

	public LicenseEngine(CommContext commContext) {
		if (commContext == null) {
			throw new IllegalArgumentException("'commContext' cannot be NULL");
		}

		_commContext = commContext;
	}

	/**
	 * Asks the service for the user's licences, unless they were checked before and 'force' is
	 * false.
	 */
	public void retrieveServerProductLicenses(boolean force)
			throws InterruptedException, ExecutionException, JSONException {
		SharedPreferences preferences = _commContext.getApplicationContext().getSharedPreferences(
				_PreferencesName, Context.MODE_PRIVATE);

		// Only the key's presence is tested, not its age, so a stored check never expires on its
		// own.
		if (!force && preferences.contains(_KeyLicenseCheckTimestamp)) {
			Log.d(Constants.TAG, "AuthFlow: retrieveServerProductLicenses() Using stored licenses");
			return;
		}

		// get() blocks this thread. Failures inside the request arrive as ExecutionException. The
		// request sends the CommContext's current user access ID and token.
		Result result = AuthorizationServiceProxy.getInstance().licenses(_commContext).get();

		if (!result.isSuccessfulResponse()) {
			ServiceException exception = RequestUtilities.getServicesException(result);
			// A failed answer without an "error" object still throws, with a generic message.
			throw exception != null ? exception : new ServiceException("AuthFlow: licenses call failed");
		}

		// A missing return.licenses throws before anything is written. The licences and the
		// timestamp are then saved together in one synchronous commit.
		preferences.edit()
				.putString(_KeyLicenses, result.getResponseJson().getJSONObject("return")
						.getJSONArray("licenses").toString())
				.putLong(_KeyLicenseCheckTimestamp, System.currentTimeMillis())
				.commit();
	}
}
