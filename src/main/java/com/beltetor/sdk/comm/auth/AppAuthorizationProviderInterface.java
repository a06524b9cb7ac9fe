/*
 * Contract that AppAuthorizationFuture runs: authorizeApplication gives the token, which is cached
 * only when authCallWasMade is TRUE, for getTTL.
 */
package com.beltetor.sdk.comm.auth;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.data.MetadataValue;

import java.util.Map;

public interface AppAuthorizationProviderInterface {
	CommContext getCommContext();

	boolean isUINeeded();

	boolean isProviderDataValid();

	Map<String, MetadataValue> getProviderData();

	String getProviderFilter();

	Boolean authCallWasMade();

	Long getTTL();

	Boolean isBlacklistedOrUnsupported();

	String authorizeApplication();
}
