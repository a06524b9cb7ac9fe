/*
 * Callable that produces a user access ID for the authorization behind an AppAuthorizationFuture.
 * It reads the cached access ID and provider-and-data entry from AuthCachingManager and selects a
 * user auth provider once per instance. It then either validates the cached ID or asks the
 * provider for a new one, using the UI variants only when a UI parent was given. Exceptions are
 * logged and give a null result.
 */
package com.beltetor.sdk.comm.auth;

import android.content.Context;
import android.util.Log;

import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.concurrent.Callable;

public class UserAuthCallable implements Callable<String> {
	private final AppAuthorizationFuture _appAuthFuture;
	private final AuthUIParentInterface _uiParent;

	private UserAuthProviderInterface _userAuthProvider = null;

	// Note, we allow for a null uiParent
	protected UserAuthCallable(AppAuthorizationFuture appAuthFuture,
			AuthUIParentInterface uiParent) {
		if (appAuthFuture == null) {
			throw new IllegalArgumentException(
					"'appAuthFuture' cannot be NULL");
		}

		_appAuthFuture = appAuthFuture;
		_uiParent = uiParent;
	}

	/**
	 * Synchronized lazy selection: the first caller picks the provider, and later calls and call()
	 * reuse it.
	 */
	protected synchronized UserAuthProviderInterface getUserAuthProvider() {
		if (_userAuthProvider == null) {
			AuthCachingManager.initialize(_appAuthFuture.getAppAuthorizer()
					.getCommContext().getApplicationContext());
			UserAuthProviderAndDataCacheEntry providerAndData = AuthCachingManager
					.getInstance().getUserAuthProviderAndData();
			_userAuthProvider = this.selectProvider(providerAndData != null ? providerAndData
					.getUserAuthProviderType() : null);
		}

		return _userAuthProvider;
	}

	@Override
	public String call() throws Exception {
		String retObj = null;

		Log.d(Constants.TAG, "AuthFlow: UserAuthCallable: call() START");

		try {
			Context androidContext = _appAuthFuture.getAppAuthorizer()
					.getCommContext().getApplicationContext();

			AuthCachingManager.initialize(androidContext);
			String currentUserAccessId = AuthCachingManager.getInstance()
					.getUserAccessId();

			UserAuthProviderAndDataCacheEntry providerAndData = AuthCachingManager
					.getInstance().getUserAuthProviderAndData();

			// A cached ID counts only if a provider-and-data entry is cached as well.
			boolean isUserAccessIdValid = !StringUtility
					.isNullOrEmpty(currentUserAccessId)
					&& providerAndData != null;

			_userAuthProvider = this.getUserAuthProvider();

			// A cached ID is discarded when the provider type that produced it differs from the
			// one selected now, e.g. a cached UserAuthWeakProvider type while an account provider
			// is selected, which forces a fresh ensureUserAccess.
			if (providerAndData != null
					&& providerAndData.getUserAuthProviderType() != null
					&& !providerAndData.getUserAuthProviderType().isInstance(
							_userAuthProvider)) {
				isUserAccessIdValid = false;
			}

			if (isUserAccessIdValid) {
				// If the user access ID is present, validate it.

				if (_uiParent == null) {
					// A failed validation yields null; there is no fallback to obtaining a new ID.
					if (_userAuthProvider.validateUserAccess(currentUserAccessId)) {
						retObj = currentUserAccessId;
					} else {
						retObj = null;
					}
				} else {
					if (_userAuthProvider
							.validateUserAccessWithUI(currentUserAccessId)) {
						retObj = currentUserAccessId;
					} else {
						retObj = null;
					}
				}
			} else {
				// No usable cached ID, so the provider is asked to obtain one.
				if (_uiParent == null) {
					retObj = _userAuthProvider.ensureUserAccess();
				} else {
					retObj = _userAuthProvider.ensureUserAccessWithUI();
				}
			}
		} catch (Exception ex) {
			// Despite the throws clause, exceptions end here and call returns null.
			Log.e(Constants.TAG,
					"AuthFlow: UserAuthCallable: call() failed", ex);
		} finally {
			Log.d(Constants.TAG, "AuthFlow: UserAuthCallable: call() DONE");
		}

		return retObj;
	}

	/**
	 * With a UI parent, the account provider is always used; without one, it is used unless it
	 * reports that UI is needed.
	 */
	private UserAuthProviderInterface selectProvider(Class<? extends UserAuthProviderInterface> cachedProviderType) {
		UserAuthProviderInterface retObj = null;

		if (_uiParent != null) {
			retObj = new UserAuthAndroidAccountProvider(
					_appAuthFuture, _uiParent);
		} else {
			retObj = new UserAuthAndroidAccountProvider(
					_appAuthFuture);

			// Without a UI parent, an account that needs UI can't be taken: use the device alone.
			if (retObj.isUINeeded()) {
				retObj = new UserAuthWeakProvider(_appAuthFuture);
			}
		}

		return retObj;
	}
}
