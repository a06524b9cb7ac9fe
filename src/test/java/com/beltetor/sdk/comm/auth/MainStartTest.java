/*
 * Launches Main with one Google account on the device and waits until a user access ID is cached.
 * It then checks the placeholder view and that the service saw exactly an authorize call followed
 * by an ensure call.
 */
package com.beltetor.sdk.comm.auth;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.solvinix.clashofmageshdlite.Main;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Job 1: the host launches Main; the README's start command runs this test. */
public class MainStartTest extends AuthFlowTestBase {
	@Test
	public void mainShowsThePlaceholderAndRunsTheAuthFlow() throws Exception {
		ShadowLog.stream = System.out;
		addGoogleAccounts("player@example.com");

		Main main = startMainAndWaitForUserAccess();

		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		assertEquals("Game screen placeholder", ((TextView) content.getChildAt(0)).getText().toString());
		// The lists must be equal, so order counts, and any extra call such as find or validate
		// fails the test.
		assertEquals(Arrays.asList("authorize", "user_accesses/ensure"), _service.getCalls());
		System.out.println("Main started: app token " + cache().getAuthToken() + ", user access ID "
				+ cache().getUserAccessId());
	}
}
