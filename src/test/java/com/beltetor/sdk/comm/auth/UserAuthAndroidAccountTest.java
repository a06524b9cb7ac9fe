/*
 * Drives user access through the device's Google accounts in two ways: by launching Main, and by
 * calling UserAuthAndroidAccountProvider directly. It checks what ends up in the auth cache, in
 * the shared preferences and in the service's call list. The launch tests add accounts to the
 * shadow AccountManager and wait for the dialog that Robolectric records. They then click or
 * cancel it and poll with waitFor until the cache or the activity changes. The direct tests first
 * run an AppAuthorizationFuture on the test thread and build the provider from it.
 */
package com.beltetor.sdk.comm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.data.MetadataValue;
import com.solvinix.clashofmageshdlite.Main;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: user access through the device's Google account. */
public class UserAuthAndroidAccountTest extends AuthFlowTestBase {
	/**
	 * Polls until Robolectric's latest AlertDialog exists and is showing, idling the main looper
	 * between checks, so a test never clicks a dialog the flow has only posted.
	 */
	private static AlertDialog waitForDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void severalAccountsShowTheListAndThePickedOneGetsAccess() throws Exception {
		addGoogleAccounts("first@example.com", "second@example.com");
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		AlertDialog dialog = waitForDialog();
		assertEquals("Choose an account", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(1);
		waitFor(userAccessIdCached());
		// A cached access ID does not mean the licence refresh has finished, so that refresh gets
		// its own wait.
		waitFor(licensesRefreshed());

		UserAuthProviderAndDataCacheEntry providerAndData = cache().getUserAuthProviderAndData();
		assertEquals(UserAuthAndroidAccountProvider.class, providerAndData.getUserAuthProviderType());
		assertEquals("second@example.com", providerAndData.getCachedProviderData().get("android.account.name"));
		// The service grants no licences, so the stored list is the empty JSON array.
		assertEquals("[]", _app.getSharedPreferences("GetJarClientPrefs", Context.MODE_PRIVATE)
				.getString("licenses", null));
		// containsAll ignores order and any extra calls, since the licenses call comes from the
		// refresh's own thread.
		assertTrue(_service.getCalls().containsAll(Arrays.asList("authorize", "user_accesses/ensure", "licenses")));
		assertFalse(main.isFinishing());
	}

	@Test
	public void cancellingTheListOrTheNoAccountMessageFinishesTheActivity() throws Exception {
		addGoogleAccounts("first@example.com", "second@example.com");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitForDialog().cancel();
		waitFor(finishing(main));

		shadowOf(AccountManager.get(_app)).removeAllAccounts();
		ShadowAlertDialog.reset();
		main = Robolectric.buildActivity(Main.class).setup().get();
		// With no accounts the dialog is the no-account message, and pressing its positive button
		// must finish this second Main too.
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(finishing(main));

		// Across both launches the service saw one authorize call and nothing else, so neither
		// path reached user_accesses and no ID was cached.
		assertNull(cache().getUserAccessId());
		assertEquals(Arrays.asList("authorize"), _service.getCalls());
	}

	@Test
	public void aLaterListWaitsForThePickAfterTheOneAccountWasTakenWithoutIt() throws Exception {
		addGoogleAccounts("first@example.com");
		Main main = startMainAndWaitForUserAccess();
		// The device used device-only access before, so the one account is taken without the list.
		cache().setUserAuthProviderAndData(new UserAuthProviderAndDataCacheEntry(UserAuthWeakProvider.class,
				new HashMap<String, String>()));
		AppAuthorizationFuture appAuthFuture = new AppAuthorizationFuture(new AppAuthorizationProvider(new CommContext(_app)));
		appAuthFuture.run();
		// This provider is given Main, so it has an activity on which it can show the account list
		// later in this test.
		final UserAuthAndroidAccountProvider provider = new UserAuthAndroidAccountProvider(appAuthFuture, main);
		// One account plus a cached weak provider means the name comes back at once, with no
		// dialog to click.
		assertEquals("first@example.com", provider.getProviderData().get("android.account.name").getValue());

		shadowOf(AccountManager.get(_app)).removeAllAccounts();
		addGoogleAccounts("second@example.com", "third@example.com");
		// With two accounts getProviderData waits for a pick. It therefore runs on its own thread,
		// while the test thread idles the main looper in waitForDialog so the list can appear.
		FutureTask<Map<String, MetadataValue>> providerData = new FutureTask<Map<String, MetadataValue>>(
				new Callable<Map<String, MetadataValue>>() {
					@Override
					public Map<String, MetadataValue> call() {
						return provider.getProviderData();
					}
				});
		new Thread(providerData).start();
		shadowOf(waitForDialog()).clickOnItem(1);
		assertEquals("third@example.com", providerData.get(5, TimeUnit.SECONDS).get("android.account.name").getValue());
		// The pick also starts a licence refresh, which is awaited before the test ends.
		waitFor(licensesRefreshed());
	}

	/** A pick refreshes the licences on a thread of its own; the refresh is done once it has stored its timestamp. */
	private Callable<Boolean> licensesRefreshed() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return _app.getSharedPreferences("GetJarClientPrefs", Context.MODE_PRIVATE).contains("licenseCheckTimestamp");
			}
		};
	}

	/**
	 * Polled through waitFor, so the main looper runs the dialog's handling until Main has been
	 * told to finish.
	 */
	private static Callable<Boolean> finishing(final Main main) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.isFinishing();
			}
		};
	}

	@Test
	public void validationKeepsAKnownIdClearsOnReauthAndFailsForARemovedAccount() throws Exception {
		addGoogleAccounts("player@example.com");
		AppAuthorizationFuture appAuthFuture = new AppAuthorizationFuture(new AppAuthorizationProvider(new CommContext(_app)));
		appAuthFuture.run();
		UserAuthAndroidAccountProvider provider = new UserAuthAndroidAccountProvider(appAuthFuture);
		String userAccessId = provider.ensureUserAccess();

		assertNotNull(userAccessId);
		assertTrue(provider.validateUserAccess(userAccessId));
		// A successful validation also stores the ID in the provider's CommContext.
		assertEquals(userAccessId, provider.getCommContext().getUserAccessId());

		// The service does not know unknown-id for this account, so it answers 401 with
		// ok_to_reauth true. Validation then fails and clears both the cached access ID and the
		// app token.
		cache().setUserAccessId("unknown-id", null);
		assertFalse(provider.validateUserAccess("unknown-id"));
		assertNull(cache().getUserAccessId());
		assertNull(cache().getAuthToken());

		cache().setUserAccessId(userAccessId, null);
		shadowOf(AccountManager.get(_app)).removeAllAccounts();
		addGoogleAccounts("other@example.com");
		int calls = _service.getCalls().size();
		// The cached account name is no longer on the device, so validation fails without a
		// request, and the service's call count stays the same.
		assertFalse(provider.validateUserAccess(userAccessId));
		assertEquals(calls, _service.getCalls().size());
	}
}
