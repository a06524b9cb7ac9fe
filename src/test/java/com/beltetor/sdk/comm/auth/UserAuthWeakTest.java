/*
 * Runs AuthFlow with no parent and no accounts, so only device access is possible, and checks
 * which service calls each start makes.
 */
package com.beltetor.sdk.comm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.beltetor.sdk.comm.CommContext;

import java.util.Arrays;

import org.junit.Test;

/** Job 4: device ("weak") user access, through the public entry with no UI parent and no Google account. */
public class UserAuthWeakTest extends AuthFlowTestBase {
	@Test
	public void firstRunCreatesTheDevicesAccessAndALaterStartUsesTheCacheWithoutACall() throws Exception {
		CommContext commContext = new CommContext(_app);
		String userAccessId = AuthFlow.run(commContext, null);

		assertNotNull(userAccessId);
		assertEquals(userAccessId, commContext.getUserAccessId());
		assertEquals(userAccessId, cache().getUserAccessId());
		// On a first run the find call finds nothing, so ensure creates the ID.
		assertEquals(Arrays.asList("authorize", "user_accesses/find", "user_accesses/ensure"), _service.getCalls());

		restartApp();
		// The reopened cache supplies the token and ID, so no call is made and the count stays at
		// 3.
		assertEquals(userAccessId, AuthFlow.run(new CommContext(_app), null));
		assertEquals(3, _service.getCalls().size());
	}

	@Test
	public void aStartThatAuthorizedAgainValidatesAndOnReauthFindsTheAccessAgain() throws Exception {
		String userAccessId = AuthFlow.run(new CommContext(_app), null);
		cache().deleteAuthToken();
		cache().setUserAccessId("unknown-id", null);

		assertEquals(userAccessId, AuthFlow.run(new CommContext(_app), null));
		// Calls 4 to 6: the deleted token forces an authorize, and validate rejects unknown-id
		// with ok_to_reauth. A find then returns the ID that ensure created earlier.
		assertEquals(Arrays.asList("authorize", "user_accesses/validate", "user_accesses/find"),
				_service.getCalls().subList(3, 6));
		assertEquals(userAccessId, cache().getUserAccessId());
	}
}
