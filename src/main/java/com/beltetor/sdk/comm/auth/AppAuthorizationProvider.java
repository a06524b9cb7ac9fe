/*
 * Supplies application-level authorization: its provider data is the device metadata with
 * reliability plus SDK metadata values. authorizeApplication either reuses an unexpired token from
 * the shared AuthCachingManager or requests one through AuthorizationServiceProxy and blocks until
 * the operation completes. A successful response refreshes the cached claims and capabilities. The
 * outcome is recorded in three nullable fields that callers read through getters after
 * authorizeApplication returns. A null return covers a failed call, a null result and a
 * blacklisted or unsupported device.
 */
package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.Operation;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.exceptions.AuthException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class AppAuthorizationProvider implements AppAuthorizationProviderInterface {
	private CommContext _commContext = null;

	/**
	 * Tri-state: null means undecided, because authorizeApplication resets it at the start of
	 * every call and only sets it once a decision is reached.
	 */
	private Boolean _isBlacklistedOrUnsupported = null;

	/**
	 * False on the cached-token path and true only after a completed request that was not
	 * blacklisted; it stays null on any failure.
	 */
	private Boolean _authCallMade = null;
	/**
	 * Set only on the request path and never reset, so after a cached-token call it still holds
	 * the TTL from an earlier request, or null.
	 */
	private Long _ttl = null;

	protected AppAuthorizationProvider(CommContext commContext) {
		if (commContext == null) {
			throw new IllegalArgumentException("'commContext' cannot be NULL");
		}

		_commContext = commContext;
	}

	@Override
	public CommContext getCommContext() {
		return _commContext;
	}

	@Override
	public boolean isUINeeded() {
		return false;
	}

	@Override
	public boolean isProviderDataValid() {
		boolean ret = false;

		// getProviderData builds a fresh map on each call, so it runs twice here; the data counts
		// as valid only if metadata is present and an unexpired token is cached.
		if (getProviderData() != null && getProviderData().size() > 0) {
			// initialize must precede getInstance, which throws IllegalStateException otherwise;
			// after the first call it is a no-op.
			AuthCachingManager.initialize(_commContext.getApplicationContext());
			ret = AuthCachingManager.getInstance().getAuthToken() != null;
		}

		return ret;
	}

	@Override
	public Map<String, MetadataValue> getProviderData() {
		Map<String, MetadataValue> providerData = new HashMap<String, MetadataValue>();

		providerData.putAll(_commContext.getDeviceMetadata()
				.getMetadataWithReliability());

		AuthMetadataUtility.addSDKMetadataValues(providerData);

		return providerData;
	}

	@Override
	public String getProviderFilter() {
		return "app";
	}

	@Override
	public Boolean authCallWasMade() {
		return _authCallMade;
	}

	@Override
	public Long getTTL() {
		return _ttl;
	}

	@Override
	public Boolean isBlacklistedOrUnsupported() {
		return _isBlacklistedOrUnsupported;
	}

	@Override
	public String authorizeApplication() {
		String retObj = null;
		Log.d(Constants.TAG, "AuthFlow: authorizeApplication() START");

		try {
			// Reset before any work so that every early return or exception leaves both flags
			// null.
			this._authCallMade = null;
			this._isBlacklistedOrUnsupported = null;

			AuthCachingManager.initialize(_commContext.getApplicationContext());

			retObj = AuthCachingManager.getInstance().getAuthToken();

			if (!StringUtility.isNullOrEmpty(retObj)) {
				Log.d(Constants.TAG,
						"AuthFlow: authorizeApplication() Using cached auth token");
				// Cache hit: the token goes into the CommContext and no network request is made.
				_commContext.setAuthToken(retObj);
				this._authCallMade = false;
				this._isBlacklistedOrUnsupported = false;
			} else {
				Log.d(Constants.TAG,
						"AuthFlow: authorizeApplication() Requesting a new authentication token");

				Operation authOp = AuthorizationServiceProxy.getInstance().authorize(
						_commContext, this);

				Result result = null;

				try {
					// Blocks the calling thread; interruption and execution failures are wrapped
					// as AuthException, which the outer catch logs before the method returns null.
					result = authOp.get();
				} catch (InterruptedException e) {
					throw new AuthException(e);
				} catch (ExecutionException e) {
					throw new AuthException(e);
				}

				if (result == null) {
					Log.d(Constants.TAG,
							"AuthFlow: authorizeApplication() Failed to get results, returning NULL");
					return null;
				}

				if (result.isSuccessfulResponse()) {
					AuthCachingManager.initialize(this.getCommContext()
							.getApplicationContext());
					AuthCachingManager.getInstance().setClaimsFromResult(result);
				}

				try {
					// The Boolean is unboxed in the next test.
					_isBlacklistedOrUnsupported = result
							.checkForBlacklistedOrUnsupported(_commContext);
				} catch (JSONException e) {
					throw new AuthException(e);
				}

				if (_isBlacklistedOrUnsupported) {
					Log.d(Constants.TAG,
							"AuthFlow: authorizeApplication() We are blacklisted or unsupported, returning NULL");
					return null;
				}

				this._authCallMade = true;
				// The TTL comes from the response's ExpiresOn claim, otherwise from the default of
				// 172800000 ms (172800000 / 3600000 = 48 hours).
				_ttl = AuthCachingManager.getTTLFromResultBody(result,
						172800000L);
			}

			Log.d(Constants.TAG,
					"AuthFlow: authorizeApplication() DONE Returning auth token");

			// Returns the CommContext's token rather than a local value, so in the request path
			// the result is whatever the CommContext holds after the call.
			return _commContext.getAuthToken();
		} catch (Exception e) {
			// Any exception, including AuthException, ends in the null returned below.
			Log.e(Constants.TAG, "AuthFlow: authorizeApplication() failed", e);
		} finally {
			Log.d(Constants.TAG, "AuthFlow: authorizeApplication() DONE");
		}

		return null;
	}
}
