package com.beltetor.sdk.comm.auth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The user auth provider last chosen, with the data it needs to be chosen again (as the account
 * name), kept in the auth cache.
 */
public class UserAuthProviderAndDataCacheEntry implements Serializable {
	/**
	 * Entries are stored serialized, so changing this ID stops earlier entries from reading back.
	 */
	private static final long serialVersionUID = 1L;

	private final Class<? extends UserAuthProviderInterface> _userAuthProviderType;
	private final HashMap<String, String> _cachedProviderData;

	protected UserAuthProviderAndDataCacheEntry(Class<? extends UserAuthProviderInterface> userAuthProviderType,
			Map<String, String> cachedProviderData) {
		if (userAuthProviderType == null) {
			throw new IllegalArgumentException("'userAuthProviderType' cannot be NULL");
		}

		_userAuthProviderType = userAuthProviderType;
		// Copied into a HashMap so the field is Serializable whatever map is passed, and so later
		// changes to the caller's map don't reach it. Null stays null.
		_cachedProviderData = cachedProviderData != null ? new HashMap<String, String>(cachedProviderData) : null;
	}

	public Class<? extends UserAuthProviderInterface> getUserAuthProviderType() {
		return _userAuthProviderType;
	}

	public Map<String, String> getCachedProviderData() {
		return _cachedProviderData;
	}
}
