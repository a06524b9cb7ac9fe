/*
 * Process-wide singleton over two named CachingManager stores. "authCache" holds the auth token,
 * user access ID, user device ID and a Base64-serialized provider-and-data entry.
 * "claimsAndCapsCache" holds the claims and capabilities parsed from a successful authorization
 * response, under "claims." and "capabilities." key prefixes. initialize must run before
 * getInstance, and the first Context passed wins. The token and access ID are read only while
 * unexpired; the device ID and provider entry are read regardless of expiry and stored with a
 * Long.MAX_VALUE TTL. getTTLFromResultBody turns an ExpiresOn claim into the remaining-time TTL
 * these entries use.
 */
package com.beltetor.sdk.comm.auth;

import android.content.Context;
import android.util.Log;

import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.CacheEntry;
import com.beltetor.sdk.data.CachingManager;
import com.beltetor.sdk.exceptions.CachingException;
import com.beltetor.sdk.utilities.Base64;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthCachingManager {
	private final CachingManager _authCachingManager;

	private final CachingManager _claimsAndCapsCachingManager;

	private static final String _KeyAuthenticationToken = "authenticationToken";
	private static final String _KeyUserAccessID = "userAccessId";
	private static final String _KeyUserAuthProviderAndData = "userAuthProviderAndData";
	private static final String _KeyUserDeviceID = "userDeviceId";

	private static final String _KeyPrefixClaims = "claims.";
	private static final String _KeyPrefixCaps = "capabilities.";

	/**
	 * Created once by initialize and never replaced or cleared.
	 */
	private static AuthCachingManager _Instance = null;

	private AuthCachingManager(Context androidContext) {
		if (androidContext == null) {
			throw new IllegalArgumentException("'androidContext' can not be NULL");
		}

		this._authCachingManager = new CachingManager(androidContext,
				"authCache");
		this._claimsAndCapsCachingManager = new CachingManager(
				androidContext, "claimsAndCapsCache");
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; Contexts passed on
	 * later calls are ignored, and a null on the first call throws IllegalArgumentException.
	 */
	protected static synchronized void initialize(Context androidContext) {
		if (_Instance == null) {
			_Instance = new AuthCachingManager(androidContext);
		}
	}

	/**
	 * Throws rather than creating the instance lazily, because construction needs a Context.
	 */
	protected static AuthCachingManager getInstance() {
		if (_Instance == null) {
			throw new IllegalStateException(
					"AuthCachingManager.initialize() must be called first");
		}

		return _Instance;
	}

	protected String getAuthToken() {
		String retObj = null;

		// An expired token is treated exactly like a missing one.
		CacheEntry cacheEntry = _authCachingManager
				.getUnexpiredCacheEntry(_KeyAuthenticationToken);

		if (cacheEntry == null) {
			return null;
		}

		retObj = cacheEntry.getValue();

		if (!StringUtility.isNullOrEmpty(retObj)) {
			Log.d(Constants.TAG, "AuthFlow: Using cached authentication token value");
		} else {
			// An empty stored value is turned into null, so callers only have to test for null.
			retObj = null;
		}

		return retObj;
	}

	protected void setAuthToken(String authToken, Long ttl) {
		_authCachingManager.updateCache(_KeyAuthenticationToken, authToken, ttl, null, null);
	}

	protected void deleteAuthToken() {
		_authCachingManager.removeCacheEntry(_KeyAuthenticationToken);
	}

	protected String getUserAccessId() {
		String retObj = null;

		CacheEntry cacheEntry = _authCachingManager.getUnexpiredCacheEntry(_KeyUserAccessID);

		if (cacheEntry == null) {
			return null;
		}

		retObj = cacheEntry.getValue();

		if (!StringUtility.isNullOrEmpty(retObj)) {
			Log.d(Constants.TAG, String.format("AuthFlow: Using cached user access ID value [%1$s]", retObj));
		} else {
			retObj = null;
		}

		return retObj;
	}

	protected void setUserAccessId(String userAccessId, Result sourceResult) {
		// If the result is null, unsuccessful or has no ExpiresOn claim, the access ID falls back
		// to a 48-hour TTL.
		Long ttl = getTTLFromResultBody(sourceResult, 172800000L);

		_authCachingManager.updateCache(_KeyUserAccessID, userAccessId, ttl, null, null);
	}

	protected String getUserDeviceId() {
		String retObj = null;

		// Uses getCacheEntry, which does not filter out expired entries; setUserDeviceId stores
		// the value with a Long.MAX_VALUE TTL.
		CacheEntry cacheEntry = _authCachingManager.getCacheEntry(_KeyUserDeviceID);

		if (cacheEntry == null) {
			return null;
		}

		retObj = cacheEntry.getValue();

		if (!StringUtility.isNullOrEmpty(retObj)) {
			Log.d(Constants.TAG, String.format("AuthFlow: Using cached user device ID value [%1$s]", retObj));
		} else {
			retObj = null;
		}

		return retObj;
	}

	protected void setUserDeviceId(String userDeviceId) {
		_authCachingManager.updateCache(_KeyUserDeviceID, userDeviceId, Long.MAX_VALUE, null, null);
	}

	public UserAuthProviderAndDataCacheEntry getUserAuthProviderAndData() {
		UserAuthProviderAndDataCacheEntry retObj = null;

		CacheEntry cacheEntry = _authCachingManager.getCacheEntry(_KeyUserAuthProviderAndData);

		if (cacheEntry == null) {
			return null;
		}

		String value = cacheEntry.getValue();

		if (!StringUtility.isNullOrEmpty(value)) {
			try {
				// Any decode, cast or logging failure is caught below and yields null, so a
				// corrupt entry reads as absent.
				retObj = (UserAuthProviderAndDataCacheEntry) Base64.decodeToObject(value);
				Log.d(Constants.TAG, String.format("AuthFlow: Using cached UserAuthProviderAndDataCacheEntry [%1$s]", retObj.getUserAuthProviderType().getName()));
			} catch (Exception ex) {
				Log.e(Constants.TAG, "AuthFlow: Deserialization of UserAuthProviderAndDataCacheEntry failed", ex);
				retObj = null;
			}
		} else {
			retObj = null;
		}

		return retObj;
	}

	protected void setUserAuthProviderAndData(UserAuthProviderAndDataCacheEntry providerAndData) {
		Log.v(Constants.TAG, String.format("AuthFlow: Updating cached UserAuthProviderAndDataCacheEntry [type:%1$s data:%2$s]", providerAndData.getUserAuthProviderType().getName(), providerAndData.getCachedProviderData()));

		String value = null;

		try {
			// The entry is stored as a Base64 string of the serialized object; an IOException is
			// rethrown as CachingException.
			value = Base64.encodeObject(providerAndData);
		} catch (IOException e) {
			throw new CachingException(e);
		}

		_authCachingManager.updateCache(_KeyUserAuthProviderAndData, value, Long.MAX_VALUE, null, null);
	}

	/**
	 * Removes only the token, access ID and device ID; the provider-and-data entry and the whole
	 * claims cache are left intact.
	 */
	protected void clearCache() {
		_authCachingManager.removeCacheEntry(_KeyAuthenticationToken);
		_authCachingManager.removeCacheEntry(_KeyUserAccessID);
		_authCachingManager.removeCacheEntry(_KeyUserDeviceID);
	}

	/**
	 * Returns capabilities with the prefix stripped, e.g. the key "capabilities.maxUpload" becomes
	 * "maxUpload"; entries with other prefixes, such as "claims.", are skipped.
	 */
	protected Map<String, String> getCapabilities() {
		Map<String, String> retObj = new HashMap<String, String>();

		List<CacheEntry> entries = null;

		try {
			entries = _claimsAndCapsCachingManager.getAllCacheEntries();
		} catch (URISyntaxException e) {
			throw new CachingException(e);
		}

		for (CacheEntry entry : entries) {
			if (entry.getName().startsWith(_KeyPrefixCaps)) {
				retObj.put(entry.getName().substring(_KeyPrefixCaps.length()),
						entry.getValue());
			}
		}

		return Collections.unmodifiableMap(retObj);
	}

	protected void setClaimsFromResult(Result result) {
		if (result == null) {
			throw new IllegalArgumentException("'result' cannot be NULL");
		} else if (!result.isSuccessfulResponse()) {
			throw new IllegalArgumentException("setClaimsFromResult() can only be called for a successful response");
		} else if (result.getResponseJson() == null) {
			throw new IllegalArgumentException("setClaimsFromResult() can only be called for a result with a response body");
		}

		// Clear out existing claims in this cache.
		_claimsAndCapsCachingManager.removeCacheEntries();

		JSONArray claims = null;

		// One TTL, taken from the ExpiresOn claim, applies to both claims and capabilities.
		Long ttl = getTTLFromResultBody(result,
				172800000L);

		try {
			if (result != null && result.isSuccessfulResponse()
					&& result.getResponseJson() != null
					&& result.getResponseJson().has("return")) {
				// A JSON error here is only logged, leaving the store partly filled or empty.
				if (result.getResponseJson().getJSONObject("return")
						.has("claims")) {
					claims = result.getResponseJson().getJSONObject("return")
							.getJSONArray("claims");

					addClaimsToCache(claims, _KeyPrefixClaims, ttl);
				}

				if (result.getResponseJson().getJSONObject("return")
						.has("capabilities")) {
					claims = result.getResponseJson().getJSONObject("return")
							.getJSONArray("capabilities");

					addClaimsToCache(claims, _KeyPrefixCaps, ttl);
				}
			}
		} catch (Exception ex) {
			Log.e(Constants.TAG,
					"AuthFlow: setClaimsFromResult() failed", ex);
		}
	}

	/**
	 * Writes each element's key and value under a prefix, e.g. "claims." with key "ExpiresOn"
	 * gives "claims.ExpiresOn". Elements without a string key or value, or with empty ones, are
	 * skipped, and per-element errors are logged so one bad claim does not stop the others.
	 */
	private void addClaimsToCache(JSONArray claims, String keyPrefix, long ttl) {
		if (claims == null) {
			throw new IllegalArgumentException("'claims' cannot be NULL");
		} else if (StringUtility.isNullOrEmpty(keyPrefix)) {
			throw new IllegalArgumentException(
					"'keyPrefix' cannot be NULL or empty");
		} else if (ttl < 0) {
			throw new IllegalArgumentException("'ttl' cannot be less than zero");
		}

		JSONObject claim = null;
		String key = null;
		String value = null;

		for (int i = 0; i < claims.length(); i++) {
			try {
				claim = claims.getJSONObject(i);

				key = claim.getString("key");
				value = claim.getString("value");

				if (!StringUtility.isNullOrEmpty(key)
						&& !StringUtility.isNullOrEmpty(value)) {
					key = String.format("%1$s%2$s", keyPrefix, key);

					_claimsAndCapsCachingManager.updateCache(key, value, ttl,
							null, null);
					Log.v(Constants.TAG,
							String.format(
									"AuthFlow: claim added to cache [key:%1$s  value:%2$s  ttl:%3$d]",
									key, value, ttl));
				}
			} catch (Exception ex) {
				Log.e(Constants.TAG,
						"AuthFlow: setClaimsFromResult() failed",
						ex);
			}
		}
	}

	/**
	 * Scans the claims for key "ExpiresOn" and treats its value as epoch milliseconds. For
	 * example, ExpiresOn = now + 3600000 gives a TTL of 3600000, and a past time gives 0. If
	 * several matches exist, the last one wins. With no match, or an exception before any match,
	 * defaultValue is returned.
	 */
	protected static Long getTTLFromResultBody(Result result, Long defaultValue) {
		Long ttl = null;
		JSONArray claims = null;
		JSONObject claim = null;
		String key = null;
		Long value = null;

		try {
			if (result != null && result.isSuccessfulResponse()
					&& result.getResponseJson() != null
					&& result.getResponseJson().has("return")
					&& result.getResponseJson().getJSONObject("return").has("claims")) {
				claims = result.getResponseJson().getJSONObject("return").getJSONArray("claims");

				for (int i = 0; i < claims.length(); i++) {
					claim = claims.getJSONObject(i);

					key = claim.getString("key");

					if ("ExpiresOn".equals(key)) {
						value = claim.getLong("value");

						// Remaining time, not an absolute expiry, since the cache stores a TTL.
						ttl = value - System.currentTimeMillis();

						if (ttl <= 0) {
							Log.w(Constants.TAG,
									String.format(
											"AuthFlow: getTTLFromResultBody() parsed an ExpiresOn of %1$d resulting in a TTL of %2$d",
											value, ttl));

							ttl = 0L;
						} else {
							Log.i(Constants.TAG,
									String.format(
											"AuthFlow: getTTLFromResultBody() returning a TTL of %1$d",
											ttl));
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(Constants.TAG,
					"AuthFlow: getTTLFromResultBody() failed", ex);
		}

		// Because the catch sits outside the loop, an exception after a match keeps the TTL
		// already computed rather than falling back to the default.
		if (ttl == null) {
			ttl = defaultValue;
		}

		return ttl;
	}
}
