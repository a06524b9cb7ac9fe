/*
 * Checks that auth cache values and the chosen user provider survive a restart, and that
 * CachingManager entries expire by TTL while a Long.MAX_VALUE TTL does not.
 */
package com.beltetor.sdk.comm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.beltetor.sdk.data.CachingManager;

import java.util.Collections;

import org.junit.Test;

/** Job 5: the auth cache over CachingManager. */
public class AuthCacheTest extends AuthFlowTestBase {
	@Test
	public void cachedValuesAndTheProviderChoiceSurviveARestart() throws Exception {
		cache().setAuthToken("token-1", 60000L);
		cache().setUserAuthProviderAndData(new UserAuthProviderAndDataCacheEntry(UserAuthWeakProvider.class,
				Collections.singletonMap("android.account.name", "player@example.com")));

		restartApp();

		assertEquals("token-1", cache().getAuthToken());
		UserAuthProviderAndDataCacheEntry providerAndData = cache().getUserAuthProviderAndData();
		assertEquals(UserAuthWeakProvider.class, providerAndData.getUserAuthProviderType());
		assertEquals("player@example.com", providerAndData.getCachedProviderData().get("android.account.name"));
	}

	@Test
	public void entriesExpireByTtlAndAMaxValueTtlNever() throws Exception {
		CachingManager cachingManager = new CachingManager(_app, "ttlCache");
		// A 1 ms TTL and a 5 ms sleep give an age of at least 5, not below 1, so the unexpired
		// read misses the row while the plain read still finds it.
		cachingManager.updateCache("expired", "a", 1L, null, null);
		cachingManager.updateCache("forever", "b", Long.MAX_VALUE, null, null);
		Thread.sleep(5);

		assertNull(cachingManager.getUnexpiredCacheEntry("expired"));
		assertNotNull(cachingManager.getCacheEntry("expired"));
		assertEquals("b", cachingManager.getUnexpiredCacheEntry("forever").getValue());

		// Removal deletes the row whatever its TTL.
		cachingManager.removeCacheEntry("forever");
		assertNull(cachingManager.getCacheEntry("forever"));
	}
}
