/*
 * Tests app authorization against the service that the test base starts. A first start calls
 * authorize and caches the token and capabilities; a restart reuses the cache without another
 * call. A service restarted with the device's ID yields no token and caches nothing.
 */
package com.beltetor.sdk.comm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.stub.AuthorizationServiceStandIn;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job 2: app authorization, run by AppAuthorizationFuture. */
public class AppAuthorizationTest extends AuthFlowTestBase {
	/**
	 * run() executes on the test thread, so get returns at once with the outcome, rethrowing any
	 * failure from the task.
	 */
	private AppAuthorizationProvider authorize() throws Exception {
		AppAuthorizationProvider provider = new AppAuthorizationProvider(new CommContext(_app));
		AppAuthorizationFuture future = new AppAuthorizationFuture(provider);
		future.run();
		future.get(1, TimeUnit.SECONDS);
		return provider;
	}

	@Test
	public void firstStartCachesTheTokenForItsTtlAndALaterStartReusesIt() throws Exception {
		AppAuthorizationProvider first = authorize();
		String token = first.getCommContext().getAuthToken();

		assertNotNull(token);
		assertEquals(Boolean.TRUE, first.authCallWasMade());
		// The cached TTL must lie within one minute below the service's token TTL, never above it.
		assertTrue(first.getTTL() > AuthorizationServiceStandIn.TOKEN_TTL - 60000
				&& first.getTTL() <= AuthorizationServiceStandIn.TOKEN_TTL);
		assertEquals(token, cache().getAuthToken());
		assertEquals("android_account,device_user", cache().getCapabilities().get("user_access_filters"));

		restartApp();
		AppAuthorizationProvider later = authorize();

		assertEquals(token, later.getCommContext().getAuthToken());
		assertEquals(Boolean.FALSE, later.authCallWasMade());
		// A single recorded call across both starts shows the second start's token came from the
		// cache.
		assertEquals(Arrays.asList("authorize"), _service.getCalls());
	}

	@Test
	public void blacklistedDeviceGetsNoToken() throws Exception {
		_service.stop();
		_service = AuthorizationServiceStandIn.start(_app, DEVICE_ID);

		AppAuthorizationProvider provider = authorize();

		assertNull(provider.getCommContext().getAuthToken());
		assertEquals(Boolean.TRUE, provider.isBlacklistedOrUnsupported());
		assertNull(cache().getAuthToken());
		assertFalse(cache().getCapabilities().containsKey("user_access_filters"));
	}
}
