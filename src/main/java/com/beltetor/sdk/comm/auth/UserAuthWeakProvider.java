/*
 * Obtains a user access ID for the device with no UI, once the app authorization future has
 * produced a bearer token. validateOrEnsureInternal waits for that future and reads the cached ID
 * from AuthCachingManager. It then reuses the cached ID, checks it with the server, or falls
 * through to findOrCreateUserAccess, which tries a find call and then an ensure call. Successful
 * server results store the ID on the CommContext and in the cache, along with claims. Failures add
 * exceptions to the CommContext and may set the blacklisted-or-unsupported flag, which forces a
 * null result.
 */
package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.Operation;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.exceptions.CommunicationException;
import com.beltetor.sdk.exceptions.ServiceException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthWeakProvider implements UserAuthProviderInterface {

	/**
	 * Rejects null because every later call reaches the authorizer and the CommContext through
	 * this future.
	 */
	protected UserAuthWeakProvider(AppAuthorizationFuture appAuthFuture) {
		if (appAuthFuture == null) {
			throw new IllegalArgumentException("'appAuthFuture' cannot be NULL");
		}

		this._appAuthFuture = appAuthFuture;
	}

	/**
	 * True only when the provider data map is non-empty and the cache already holds a user access
	 * ID. The cache is initialized with the application context before getInstance is used.
	 */
	public boolean isProviderDataValid() {
		boolean result = false;

		if (getProviderData() != null && getProviderData().size() > 0) {
			AuthCachingManager.initialize(getCommContext()
					.getApplicationContext());

			String userAccessId = AuthCachingManager.getInstance()
					.getUserAccessId();
			if (userAccessId != null) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Builds a fresh map on each call: the device metadata with reliability first, then the SDK
	 * metadata values added into the same map.
	 */
	public Map<String, MetadataValue> getProviderData() {
		Map<String, MetadataValue> providerData = new HashMap<String, MetadataValue>();
		providerData.putAll(getCommContext().getDeviceMetadata()
				.getMetadataWithReliability());
		AuthMetadataUtility.addSDKMetadataValues(providerData);
		return providerData;
	}

	public CommContext getCommContext() {
		return this._appAuthFuture.getAppAuthorizer().getCommContext();
	}

	public String getProviderFilter() {
		return "device_user";
	}

	public boolean isUINeeded() {
		return false;
	}

	/**
	 * Boxed, so it is null until validateOrEnsureInternal has run and reset it to false; callers
	 * must handle null.
	 */
	public Boolean isBlacklistedOrUnsupported() {
		return this._isBlacklistedOrUnsupported;
	}

	/**
	 * Returns true whenever validateOrEnsureInternal returns, even if it yields null. The argument
	 * is not read; the cached ID is checked instead.
	 */
	public boolean validateUserAccess(String userAccessId) {
		try {
			validateOrEnsureInternal();
			return true;
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
	}

	public boolean validateUserAccessWithUI(String userAccessId) {
		return validateUserAccess(userAccessId);
	}

	/**
	 * Returns the resolved ID, or null when the device is blacklisted or unsupported, validation
	 * is refused, or any step fails.
	 */
	public String ensureUserAccess() {
		try {
			return validateOrEnsureInternal();
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
	}

	public String ensureUserAccessWithUI() {
		return ensureUserAccess();
	}

	private String validateOrEnsureInternal() throws Exception {
		Log.d(Constants.TAG, "AuthFlow: validateOrEnsureInternal() START");

		String userAccessId = null;

		try {
			// reset flag
			this._isBlacklistedOrUnsupported = false;

			// wait for authorizeApplication() to finish
			String bearerToken = this._appAuthFuture.get(34,
					TimeUnit.SECONDS);

			// A null or empty token means app authorization failed. Throwing sends control to the
			// outer catch, so the method returns null.
			if (StringUtility.isNullOrEmpty(bearerToken)) {
				throw new IllegalStateException(
						"AuthFlow: AuthorizeApplicationFuture failed");
			}

			if (this._appAuthFuture.getAppAuthorizer() == null) {
				throw new IllegalStateException(
						"AuthFlow: AuthorizeApplicationFuture found with no AppAuthorizationProviderInterface");
			}

			// authCallWasMade is a Boolean that is unboxed below, so a null value must be rejected
			// here rather than fail later.
			if (this._appAuthFuture.getAppAuthorizer().authCallWasMade() == null) {
				throw new IllegalStateException(
						"AuthFlow: AuthorizeApplicationFuture failed to set authCallWasMade flag");
			}

			// The cache must be initialized with the application context before getInstance is
			// called.
			AuthCachingManager.initialize(getCommContext()
					.getApplicationContext());

			// attempt to validate the current user access ID cache value
			userAccessId = AuthCachingManager.getInstance().getUserAccessId();

			// if we have no user access ID cached
			if (StringUtility.isNullOrEmpty(userAccessId)) {
				// call user accesses find on server
				findOrCreateUserAccess();

				// if we have a user access ID cached
			} else {
				// if we called authorizeApplication()
				if (this._appAuthFuture.getAppAuthorizer().authCallWasMade()) {
					// These two flags, together with the blacklisted field, pick one of three
					// outcomes below: blacklisted gives null, valid keeps the ID, and
					// unauthorized-but-OK-to-reauth starts a fresh find or create.
					boolean isUserAccessIdValid = false;
					boolean isUnauthorizedAndOKToReAuth = false;

					// attempt to validate
					Operation validateOp = AuthorizationServiceProxy
							.getInstance().userAccessValidate(
									getCommContext(), userAccessId, this);
					// Blocks until the validate call completes.
					Result validateResult = validateOp.get();
					if (validateResult == null) {
						throw new IllegalStateException(
								"AuthFlow: userAccessValidate() failed to get results");
					}

					// if the call succeeded
					if (validateResult.isSuccessfulResponse()) {
						isUserAccessIdValid = true;

						AuthCachingManager.initialize(getCommContext()
								.getApplicationContext());
						AuthCachingManager.getInstance().setClaimsFromResult(
								validateResult);
					} else {
						try {
							ServiceException exception = RequestUtilities
									.getServicesException(validateResult);
							if (exception != null) {
								getCommContext().addException(exception);
							}

							// Example: cached ID "a" and the validate call fails. If the device is
							// blacklisted, the result is null. If the result says unauthorized and
							// OK to reauth, the cache is cleared and findOrCreateUserAccess runs.
							// Otherwise the method returns null.
							this._isBlacklistedOrUnsupported = validateResult
									.checkForBlacklistedOrUnsupported(getCommContext());

							// if we are in the blacklisted or unsupported case
							if (this._isBlacklistedOrUnsupported) {
								Log.d(Constants.TAG,
										"AuthFlow: We are blacklisted or unsupported");

								// if we are not in the blacklisted or unsupported
								// case
							} else {
								// check to see if the result indicates we can blow
								// away our cached values and POST to create a new
								// one
								isUnauthorizedAndOKToReAuth = validateResult
										.checkForUnauthorizedAndOKToReAuth(getCommContext());
							}
						} catch (Exception e) {
							// Errors while reading the failure are recorded and swallowed. Both
							// flags then stay false, so the branch below returns null.
							getCommContext().addException(e);
							Log.e(Constants.TAG, "AuthFlow: failed", e);
						}
					}

					// if we are in the blacklisted or unsupported case
					if (this._isBlacklistedOrUnsupported) {
						userAccessId = null;
						// if we validated the user access ID
					} else if (isUserAccessIdValid) {
						Log.d(Constants.TAG,
								String.format(
										"AuthFlow: userAccessValidate(%1$s) validated, setting the ID on the CommContext",
										userAccessId));
						// The validated ID is set on the CommContext and also re-cached with the
						// validate result.
						getCommContext().setUserAccessId(userAccessId);
						AuthCachingManager.getInstance().setUserAccessId(
								userAccessId, validateResult);
					} else {
						// if we got Unauthorized, but were told it is OK to
						// re-auth
						if (isUnauthorizedAndOKToReAuth) {
							Log.d(Constants.TAG,
									String.format(
											"AuthFlow: userAccessValidate(%1$s) returned 'unauthorized-and-ok-to-reauth', deleting local IDs and attempting findOrCreateUserAccess()",
											userAccessId));

							Log.d(Constants.TAG,
									"AuthFlow: Clearing cached values");

							// remove the old cached value
							AuthCachingManager.getInstance().clearCache();

							// hook up for a re-auth attempt
							findOrCreateUserAccess();

							// if we did not get Unauthorized, or got
							// Unauthorized, but were told NOT to re-auth
						} else {
							Log.d(Constants.TAG,
									String.format(
											"AuthFlow: userAccessValidate(%1$s) failed to validate, returning",
											userAccessId));

							// Returns directly, skipping the final read from the CommContext.
							return null;
						}
					}
					// Note: This is the optimal case to land in, we had a
					// valid cached user access ID and we did not have to call
					// authorizeApplication()
				} else {
					Log.d(Constants.TAG, String.format(
							"AuthFlow: Using cached UserAccess.id value [%1$s]",
							userAccessId));
					// No server round trip here; the cached ID is trusted as is because
					// authorizeApplication was not called this time.
					getCommContext().setUserAccessId(userAccessId);
				}
			}

			// if we are blacklisted or unsupported, don't return anything
			if (this._isBlacklistedOrUnsupported) {
				userAccessId = null;
			}

			if (!this._isBlacklistedOrUnsupported) {
				// The result is whatever the CommContext now holds, so IDs set by
				// findOrCreateUserAccess are picked up here.
				userAccessId = getCommContext().getUserAccessId();
			}
		} catch (Exception e) {
			Log.e(Constants.TAG, "AuthFlow: validateOrEnsureInternal() failed",
					e);

			// Any exception thrown above, including from waiting on the future or from unboxing,
			// becomes a null result.
			userAccessId = null;
		} finally {
			Log.d(Constants.TAG, "AuthFlow: validateOrEnsureInternal() DONE");
		}

		return userAccessId;
	}

	/**
	 * Tries a find call first. It moves on to the ensure (create) call only if find returned no ID
	 * and did not report the device as blacklisted or unsupported.
	 */
	private void findOrCreateUserAccess() throws Exception {
		Log.d(Constants.TAG, "AuthFlow: Calling userAccessFind()");

		boolean gotUserAccessId = false;

		// attempt to find an existing user access ID
		Operation findUserAccessesOp = AuthorizationServiceProxy
				.getInstance().userAccessFind(getCommContext(), this);

		// Blocks until the find call completes; a null result is treated as a hard failure and
		// thrown to the caller.
		Result findUserAccessesResult = findUserAccessesOp.get();
		if (findUserAccessesResult == null) {
			throw new IllegalStateException(
					"AuthFlow: userAccessFind() failed to get results");
		}

		if (findUserAccessesResult.isSuccessfulResponse()) {
			try {
				String userAccessId = getIdFromReturn(findUserAccessesResult);

				// A successful find with no ID is not an error; the flag stays false and the
				// create call below runs.
				if (!StringUtility.isNullOrEmpty(userAccessId)) {
					gotUserAccessId = true;

					getCommContext().setUserAccessId(userAccessId);

					AuthCachingManager.getInstance().setUserAccessId(
							userAccessId, findUserAccessesResult);

					AuthCachingManager.initialize(getCommContext()
							.getApplicationContext());
					AuthCachingManager.getInstance().setClaimsFromResult(
							findUserAccessesResult);
				}
			} catch (Exception e) {
				// If storing the ID throws after the flag was set, create is still skipped.
				getCommContext().addException(e);
				Log.e(Constants.TAG,
						"AuthFlow: findOrCreateUserAccess() failed", e);
			}
		} else {
			try {
				ServiceException exception = RequestUtilities
						.getServicesException(findUserAccessesResult);
				if (exception != null) {
					getCommContext().addException(exception);
				}

				this._isBlacklistedOrUnsupported = findUserAccessesResult
						.checkForBlacklistedOrUnsupported(getCommContext());

				// if we are in the blacklisted or unsupported case
				if (this._isBlacklistedOrUnsupported) {
					Log.d(Constants.TAG,
							"AuthFlow: We are blacklisted or unsupported");

					// Returning here skips the create attempt; the caller sees the flag and
					// returns null.
					return;
				}
			} catch (Exception e) {
				// Errors while reading the failure leave the flag unchanged, so the create call is
				// still tried.
				getCommContext().addException(e);
				Log.e(Constants.TAG,
						"AuthFlow: findOrCreateUserAccess() failed", e);
			}
		}

		// if we still do not have a user access id
		if (!gotUserAccessId) {
			Log.d(Constants.TAG, "AuthFlow: Calling userAccessCreate()");

			// attempt to create a new user access ID
			Operation createUserAccessOp = AuthorizationServiceProxy
					.getInstance().userAccessEnsure(getCommContext(), this);

			// Blocks until the create call completes.
			Result createUserAccessResult = createUserAccessOp.get();
			if (createUserAccessResult == null) {
				throw new IllegalStateException(
						"AuthFlow: userAccessCreate() failed to get results");
			}

			if (createUserAccessResult.isSuccessfulResponse()) {
				try {
					String userAccessId = getIdFromReturn(createUserAccessResult);

					// Unlike find, an empty ID here is an error. The catch below records it, and
					// the caller then reads whatever ID the CommContext holds.
					if (StringUtility.isNullOrEmpty(userAccessId)) {
						throw new IllegalStateException(
								"AuthFlow: Call to 'user_accesses.create' resulted in a null or empty user access ID");
					}

					getCommContext().setUserAccessId(userAccessId);

					AuthCachingManager.getInstance().setUserAccessId(
							userAccessId, createUserAccessResult);

					AuthCachingManager.initialize(getCommContext()
							.getApplicationContext());
					AuthCachingManager.getInstance().setClaimsFromResult(
							createUserAccessResult);
				} catch (Exception e) {
					getCommContext().addException(e);
					Log.e(Constants.TAG,
							"AuthFlow: findOrCreateUserAccess() failed", e);
				}
			} else {
				try {
					ServiceException exception = RequestUtilities
							.getServicesException(createUserAccessResult);
					if (exception != null) {
						getCommContext().addException(exception);
					}

					// Setting the flag here makes validateOrEnsureInternal return null.
					this._isBlacklistedOrUnsupported = createUserAccessResult
							.checkForBlacklistedOrUnsupported(getCommContext());

					if (this._isBlacklistedOrUnsupported) {
						Log.d(Constants.TAG,
								"AuthFlow: We are blacklisted or unsupported");
					}
				} catch (Exception e) {
					getCommContext().addException(e);
					Log.e(Constants.TAG,
							"AuthFlow: findOrCreateUserAccess() failed", e);
				}
			}
		}
	}

	/**
	 * Reads return.user_access_id from the response JSON. For example,
	 * {"return":{"user_access_id":"x"}} gives "x". A null result, missing or null "return", a
	 * missing key, or a "return" value that is not an object (getJSONObject throws) all give null.
	 */
	private String getIdFromReturn(Result result) {
		String userAccessId = null;

		if (result != null) {
			JSONObject responseJson = null;

			try {
				if (result.getResponseJson() != null
						&& !(result.getResponseJson().isNull("return"))) {
					responseJson = result.getResponseJson().getJSONObject(
							"return");

					if (responseJson != null) {
						if (responseJson.has("user_access_id")) {
							userAccessId = responseJson
									.getString("user_access_id");
							Log.d(Constants.TAG,
									String.format(
											"AuthFlow: getIdFromReturn: %1$s",
											userAccessId));
						}
					}
				}
			} catch (JSONException e) {
				userAccessId = null;
			}
		}

		return userAccessId;
	}

	/**
	 * Set once at construction and shared by every call; it supplies the bearer token, the
	 * authorizer and the CommContext.
	 */
	private final AppAuthorizationFuture _appAuthFuture;
	/**
	 * Reset at the start of each validateOrEnsureInternal run and set by any failed server call
	 * along the way.
	 */
	private Boolean _isBlacklistedOrUnsupported = null;
}
