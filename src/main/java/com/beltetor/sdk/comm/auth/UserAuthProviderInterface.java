/*
 * Contract for a user auth provider whose filter and data AuthorizationServiceProxy sends in the
 * user access calls. Validating and ensuring each come as a plain method and a WithUI one.
 */
package com.beltetor.sdk.comm.auth;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.data.MetadataValue;

import java.util.Map;

public interface UserAuthProviderInterface {
	CommContext getCommContext();

	boolean isProviderDataValid();

	Map<String, MetadataValue> getProviderData();

	boolean isUINeeded();

	Boolean isBlacklistedOrUnsupported();

	boolean validateUserAccess(String userAccessId);

	boolean validateUserAccessWithUI(String userAccessId);

	String ensureUserAccess();

	String ensureUserAccessWithUI();

	String getProviderFilter();
}
