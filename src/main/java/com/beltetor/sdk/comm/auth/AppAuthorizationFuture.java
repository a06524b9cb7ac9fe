package com.beltetor.sdk.comm.auth;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs the app authorizer's authorizeApplication() once, and caches a token that came from a call
 * to the service for the authorizer's TTL.
 */
public class AppAuthorizationFuture extends FutureTask<String> {
	private final AppAuthorizationProviderInterface _appAuthorizer;

	protected AppAuthorizationFuture(final AppAuthorizationProviderInterface appAuthorizer) {
		super(new Callable<String>() {
			@Override
			public String call() {
				String authToken = appAuthorizer.authorizeApplication();

				// Boolean.TRUE.equals treats null as false. A token that came from the cache is
				// not written back, so its TTL is not restarted.
				if (authToken != null && Boolean.TRUE.equals(appAuthorizer.authCallWasMade())) {
					AuthCachingManager.initialize(appAuthorizer.getCommContext().getApplicationContext());
					AuthCachingManager.getInstance().setAuthToken(authToken, appAuthorizer.getTTL());
				}

				return authToken;
			}
		});

		// Java requires super() first. The Callable uses appAuthorizer only when run, so a null
		// still fails here before that.
		if (appAuthorizer == null) {
			throw new IllegalArgumentException("'appAuthorizer' cannot be NULL");
		}

		_appAuthorizer = appAuthorizer;
	}

	protected AppAuthorizationProviderInterface getAppAuthorizer() {
		return _appAuthorizer;
	}
}
