package com.beltetor.sdk.comm.auth;

import com.beltetor.sdk.comm.CommContext;

/**
 * The auth flow's public entry: app authorization, then user access.
 */
public final class AuthFlow {
	private AuthFlow() {
	}

	/**
	 * Runs the flow on the calling thread, which must not be the main thread when a UI parent is
	 * given. With a null UI parent no UI is shown.
	 * 
	 * @return the user access ID, or NULL if none was obtained.
	 */
	public static String run(CommContext commContext, AuthUIParentInterface uiParent) throws Exception {
		AppAuthorizationFuture appAuthFuture = new AppAuthorizationFuture(new AppAuthorizationProvider(commContext));
		// Run on this thread, so the future is already done and UserAuthCallable's use of it
		// doesn't wait.
		appAuthFuture.run();

		return new UserAuthCallable(appAuthFuture, uiParent).call();
	}
}
