package com.beltetor.sdk.comm.auth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.beltetor.sdk.stub.AuthorizationServiceStandIn;
import com.solvinix.clashofmageshdlite.Main;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a new device (Robolectric's application), the service's stand-in on the port the
 * manifest names, and an auth cache that is opened anew, as after a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AuthFlowTestBase {
	protected static final String DEVICE_ID = "device-1";

	protected Application _app;
	protected AuthorizationServiceStandIn _service;

	@Before
	public void startDeviceAndService() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(_app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// This runs before the service starts, so no AuthCachingManager instance from an earlier
		// test in the JVM can serve cached tokens or IDs to this one.
		restartApp();
		_service = AuthorizationServiceStandIn.start(_app);
	}

	@After
	public void stopService() {
		_service.stop();
	}

	/** Drops the process's auth cache instance, so that the next use opens the stored caches again. */
	protected static void restartApp() throws Exception {
		// This reaches the private static field by name. Renaming "_Instance" makes every test
		// fail here with NoSuchFieldException.
		Field instance = AuthCachingManager.class.getDeclaredField("_Instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected static AuthCachingManager cache() {
		// initialize is called on every use, so the first call after restartApp() opens a new
		// instance over the stored caches.
		AuthCachingManager.initialize(RuntimeEnvironment.getApplication());
		return AuthCachingManager.getInstance();
	}

	protected void addGoogleAccounts(String... names) {
		for (String name : names) {
			shadowOf(AccountManager.get(_app)).addAccount(new Account(name, "com.google"));
		}
	}

	/** Starts Main, as the host launches it, and waits until its auth flow has cached a user access ID. */
	protected static Main startMainAndWaitForUserAccess() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(userAccessIdCached());
		return main;
	}

	protected static Callable<Boolean> userAccessIdCached() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cache().getUserAccessId() != null;
			}
		};
	}

	/** Runs the main looper's tasks until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Twenty seconds in all. fail() throws, which ends the loop.
		long deadline = System.currentTimeMillis() + 20000;
		// The condition is checked before idling, so one that already holds returns without
		// running any looper task.
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for the auth flow");
			}
			idleMainLooper();
		}
	}

	private static void idleMainLooper() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}
}
