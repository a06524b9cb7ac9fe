package com.beltetor.sdk.comm.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.Operation;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.LicenseEngine;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.data.MetadataValue.MetadataReliability;
import com.beltetor.sdk.exceptions.AuthException;
import com.beltetor.sdk.exceptions.ServiceException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthAndroidAccountProvider implements UserAuthProviderInterface {
	private static final String _ProviderDataTypeKey = "android.account.type";
	private static final String _ProviderDataNameKey = "android.account.name";

	private AuthUIParentInterface _uiParent = null;
	private Boolean _isBlacklistedOrUnsupported = null;
	private String _accountNameFromUI = null;
	private boolean _asyncAccountResolutionWasSignalled = false;
	private Object _asyncAccountResolutionMonitorObject = new Object();
	private AlertDialog _createdDialog = null;
	private boolean _asyncDialogCreationWasSignalled = false;
	private Object _asyncDialogCreationMonitorObject = new Object();

	private final AppAuthorizationFuture _appAuthFuture;

	protected UserAuthAndroidAccountProvider(final AppAuthorizationFuture appAuthFuture) {
		if (appAuthFuture == null) {
			throw new IllegalArgumentException("'appAuthFuture' cannot be NULL");
		}

		this._appAuthFuture = appAuthFuture;
	}

	protected UserAuthAndroidAccountProvider(final AppAuthorizationFuture appAuthFuture, final AuthUIParentInterface uiParent) {
		this(appAuthFuture);

		if (uiParent == null) {
			throw new IllegalArgumentException("'uiParent' cannot be NULL");
		}

		this._uiParent = uiParent;
	}

	/**
	 * Helper to return the current communication context.
	 * 
	 * @return the current communication context.
	 */
	@Override
	public CommContext getCommContext() {
		return this._appAuthFuture.getAppAuthorizer().getCommContext();
	}

	/**
	 * Validates all required provider elements are present (implying we have enough data for the application to use this provider to get user
	 * access)
	 * 
	 * @return TRUE if we have a valid set of data for this provider, FALSE if we do not have valid data
	 */
	@Override
	public boolean isProviderDataValid() {
		boolean result;
		final Map<String, MetadataValue> deviceMetadata = getCommContext().getDeviceMetadata().getMetadataWithReliability();

		if (deviceMetadata != null && deviceMetadata.size() > 0) {
			String accountName;

			AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
			final UserAuthProviderAndDataCacheEntry providerAndData = AuthCachingManager.getInstance().getUserAuthProviderAndData();
			if (validateUserAuthProviderAndDataCacheEntry(providerAndData)) {
				final Map<String, String> cachedProviderData = providerAndData.getCachedProviderData();
				accountName = cachedProviderData.get(_ProviderDataNameKey);

				boolean isAccountValid = false;

				// accountName is non-null here, because
				// validateUserAuthProviderAndDataCacheEntry() has rejected entries with a missing
				// or empty name. The match is exact and case-sensitive against the current Google
				// accounts.
				for (final Account account : getAndroidAccounts()) {
					if (accountName.equals(account.name)) {
						Log.v(Constants.TAG, String.format("AuthFlow: isProviderDataValid() account '%1$s' found", account.name));
						isAccountValid = true;
						break;
					}
				}

				if (!isAccountValid) {
					Log.v(Constants.TAG, "AuthFlow: isProviderDataValid() returning FALSE [account no longer available]");
					result = false;
				} else {
					// A still-present account alone is not enough: a cached user access ID must
					// exist too, or the provider data counts as invalid.
					final String userAccessId = AuthCachingManager.getInstance().getUserAccessId();

					if (userAccessId == null) {
						Log.v(Constants.TAG, "AuthFlow: isProviderDataValid() returning FALSE [we do not yet have a user access ID]");
						result = false;
					} else {
						Log.v(Constants.TAG, "AuthFlow: isProviderDataValid() returning TRUE [data apears to be valid]");
						result = true;
					}
				}
			} else {
				Log.v(Constants.TAG, "AuthFlow: isProviderDataValid() returning FALSE [invalid cached provider data]");
				result = false;
			}
		} else {
			Log.v(Constants.TAG, "AuthFlow: isProviderDataValid() returning FALSE [empty device metadata]");
			result = false;
		}

		return result;
	}

	/**
	 * Pull the current set of client metadata for this type of client. It should only contain the metadata required as inputs to the
	 * authorization services. If we are currently using (or have previously used) this provider we must include the currently selected values.
	 * 
	 * @return A Map, keys are metadata names, value is the value for that name
	 */
	@Override
	public Map<String, MetadataValue> getProviderData() {
		Map<String, MetadataValue> result = null;

		final Map<String, MetadataValue> deviceMetadata = getCommContext().getDeviceMetadata().getMetadataWithReliability();

		if (deviceMetadata != null && deviceMetadata.size() > 0) {
			result = new HashMap<String, MetadataValue>();

			// Including the core device metadata
			result.putAll(deviceMetadata);

			String accountName = null;

			AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
			final UserAuthProviderAndDataCacheEntry providerAndData = AuthCachingManager.getInstance().getUserAuthProviderAndData();
			if (validateUserAuthProviderAndDataCacheEntry(providerAndData)) {
				final Map<String, String> cachedProviderData = providerAndData.getCachedProviderData();
				accountName = cachedProviderData.get(_ProviderDataNameKey);
			}

			// using the name (cache value) to uniquely identify the Account to use
			Account account = getAndroidAccountFromName(accountName);
			if (account == null) {
				// we have no existing information, or the provided account is invalid
				accountName = getAndroidAccountNameViaUI();
				account = getAndroidAccountFromName(accountName);
				if (account == null) {
					Log.w(Constants.TAG, "AuthFlow: getProviderData() failed to get android account name");
					// If no account could be chosen, the whole result is dropped, not just the
					// account keys. Callers get null, the same as when device metadata is missing.
					result = null;
				}
			}

			if (result != null) {
				// The keys are always present in the result. An empty name or type is still sent,
				// marked NOT_AVAILABLE instead of being omitted.
				if (StringUtility.isNullOrEmpty(account.name)) {
					result.put(_ProviderDataNameKey, new MetadataValue(account.name, MetadataReliability.NOT_AVAILABLE));
				} else {
					result.put(_ProviderDataNameKey, new MetadataValue(account.name, MetadataReliability.AVAILABLE));
				}

				if (StringUtility.isNullOrEmpty(account.type)) {
					result.put(_ProviderDataTypeKey, new MetadataValue(account.type, MetadataReliability.NOT_AVAILABLE));
				} else {
					result.put(_ProviderDataTypeKey, new MetadataValue(account.type, MetadataReliability.AVAILABLE));
				}

				// Lastly, add GetJar-SDK metadata
				AuthMetadataUtility.addSDKMetadataValues(result);
			}
		} else {
			Log.w(Constants.TAG, "AuthFlow: getProviderData() failed to get device metadata");
			result = null;
		}

		return result;
	}

	/**
	 * Return whether UI is required to utilize this provider on this device. UI may be needed based on: multiple Android accounts, no previous
	 * account selection to validate against, errors condition. If the UI is needed the calling activity should install itself as a
	 * {@link AuthUIParentInterface} and then use the appropriate UI-blocking method.
	 * 
	 * @return TRUE if the desired data requires UI, FALSE if we already have valid data
	 */
	@Override
	public boolean isUINeeded() {
		boolean result;

		final CharSequence[] accountNames = getAndroidAccountNames();

		// getAndroidAccountNames() returns null only if the account query itself returned null. An
		// empty array means the device has no Google accounts.
		if (accountNames == null || accountNames.length <= 0) {
			// There is no account, we definitely need UI
			result = true;
		} else {

			String accountName = null;

			AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
			final UserAuthProviderAndDataCacheEntry providerAndData = AuthCachingManager.getInstance().getUserAuthProviderAndData();
			if (validateUserAuthProviderAndDataCacheEntry(providerAndData)) {
				final Map<String, String> cachedProviderData = providerAndData.getCachedProviderData();
				accountName = cachedProviderData.get(_ProviderDataNameKey);
			}

			boolean cachedAccountFound = false;

			// We already have an account, search for it in our accounts
			if (!StringUtility.isNullOrEmpty(accountName)) {
				for (final CharSequence element : accountNames) {
					// Entries for unnamed accounts are null in accountNames. String.equals(null)
					// is false, so they are skipped safely.
					if (accountName.equals(element)) {
						cachedAccountFound = true;
						break;
					}
				}
			}

			if (cachedAccountFound) {
				// We already have an account, and it remains valid
				result = false;
			} else if (accountNames.length == 1 && validateAccountAgainstCache(accountNames[0])) {
				// We have only one account and it agrees with the cached value
				result = false;
			} else {
				// We need to make a selection
				result = true;
			}
		}

		return result;
	}

	/**
	 * Indicates whether the client is blacklisted or unsupported.
	 * 
	 * @return TRUE if blacklisted and/or unsupported, FALSE otherwise. NULL if it is not yet known.
	 */
	@Override
	public Boolean isBlacklistedOrUnsupported() {
		return this._isBlacklistedOrUnsupported;
	}

	/**
	 * Validate the specified user access with the authorization services for this provider WITHOUT resorting to UI.
	 * 
	 * @param userAccessId
	 * @return TRUE if was validated, FALSE if invalid or failed to validate.
	 */
	@Override
	public boolean validateUserAccess(final String userAccessId) {
		Log.d(Constants.TAG, "AuthFlow: validateUserAccess() START");

		try {
			// Every server call below needs an app bearer token, so this waits up to 34 seconds
			// for app authorization. A timeout or failure lands in the outer catch and returns
			// false.
			final String bearerToken = this._appAuthFuture.get(34L, TimeUnit.SECONDS);

			if (StringUtility.isNullOrEmpty(bearerToken)) {
				return false;
			}

			// We have a bearer token, so now verify the currently selected
			// provider still matches valid cached data
			if (!this.isProviderDataValid()) {
				return false;
			}

			Result validateResult;
			boolean isUserAccessValid = false;
			boolean isOKToReauth = false;

			final Operation validateUserAccessOp = AuthorizationServiceProxy.getInstance().userAccessValidate(this.getCommContext(),
					userAccessId, this);

			try {
				validateResult = validateUserAccessOp.get();

			} catch (final InterruptedException e) {
				throw new AuthException(e);
			} catch (final ExecutionException e) {
				throw new AuthException(e);
			}

			if (validateResult == null) {
				throw new IllegalStateException("AuthFlow: userAccessValidate() failed to get results");
			}

			isUserAccessValid = validateResult.isSuccessfulResponse();

			if (isUserAccessValid) {
				this._isBlacklistedOrUnsupported = false;
				AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
				AuthCachingManager.getInstance().setClaimsFromResult(validateResult);
			} else {
				try {
					final ServiceException serviceException = RequestUtilities.getServicesException(validateResult);
					if (serviceException != null) {
						getCommContext().addException(serviceException);
					}

					// Auto-unboxing here assumes checkForBlacklistedOrUnsupported() returns
					// non-null. Any throw is only logged, and the flow falls through to the plain
					// failure branch.
					this._isBlacklistedOrUnsupported = validateResult.checkForBlacklistedOrUnsupported(this.getCommContext());

					if (this._isBlacklistedOrUnsupported) {
						Log.d(Constants.TAG, "AuthFlow: We are blacklisted or unsupported");
					} else {
						isOKToReauth = validateResult.checkForUnauthorizedAndOKToReAuth(this.getCommContext());
					}
				} catch (final Exception ex) {
					this.getCommContext().addException(ex);
					Log.e(Constants.TAG, "AuthFlow: failed", ex);
				}
			}

			// Boolean.TRUE.equals tolerates the field still being null when the blacklist check
			// threw before it was set.
			if (Boolean.TRUE.equals(this._isBlacklistedOrUnsupported)) {
				return false;

			} else if (isUserAccessValid) {
				Log.d(Constants.TAG, String.format("AuthFlow: userAccessValidate(%1$s) validated, setting the ID on the CommContext",
						userAccessId));
				AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
				AuthCachingManager.getInstance().setUserAccessId(userAccessId, validateResult);
				this.getCommContext().setUserAccessId(userAccessId);
				return true;
			} else if (isOKToReauth) {
				Log.d(Constants.TAG, String.format(
						"AuthFlow: userAccessValidate(%1$s) returned 'unauthorized-and-ok-to-reauth', deleting local IDs "
								+ "and attempting findOrCreateUserAccess()", userAccessId));
				Log.d(Constants.TAG, "AuthFlow: Clearing cached values");
				AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
				// Only the unauthorized-and-ok-to-reauth answer wipes the cache, so the next
				// ensureUserAccess() starts from scratch. Other failures deliberately keep the
				// cached values.
				AuthCachingManager.getInstance().clearCache();
				return false;
			} else {
				// Validation failed, returning BUT NOT REMOVING VALUES
				Log.d(Constants.TAG, String.format("AuthFlow: userAccessValidate(%1$s) failed to validate, returning", userAccessId));

				return false;
			}
		} catch (final Exception e) {
			Log.e(Constants.TAG, "AuthFlow: validateUserAccess() failed", e);

		} finally {
			Log.d(Constants.TAG, "AuthFlow: validateUserAccess() DONE");
		}

		return false;
	}

	/**
	 * Validate the specified user access with the authorization services for this provider WITH resorting to UI if necessary.
	 * 
	 * @param userAccessId
	 * @return TRUE if was validated, FALSE if invalid or failed to validate.
	 */
	@Override
	public boolean validateUserAccessWithUI(final String userAccessId) {
		// The UI variants only require a UI parent up front. The UI is actually reached through
		// getProviderData() when the account must be chosen.
		if (this._uiParent == null) {
			throw new IllegalStateException("'uiParent' cannot be NULL");
		}

		return this.validateUserAccess(userAccessId);
	}

	/**
	 * Rely on the authorization services to ensure a valid user access for this provider WITHOUT resorting to UI.
	 * 
	 * @return NULL if the ensure failed, otherwise the userAccessId
	 */
	@Override
	public String ensureUserAccess() {
		Log.d(Constants.TAG, "AuthFlow: ensureUserAccess() START");
		String result = null;

		try {
			// This uses the same 34-second bearer-token wait as validateUserAccess(). With no
			// token the method returns null without contacting the service.
			final String bearerToken = this._appAuthFuture.get(34L, TimeUnit.SECONDS);

			if (StringUtility.isNullOrEmpty(bearerToken)) {
				return result;
			}

			Result ensureUserAccessResult;
			Operation ensureUserAccessOp;

			Log.d(Constants.TAG, "AuthFlow: Calling userAccessEnsure()");
			ensureUserAccessOp = AuthorizationServiceProxy.getInstance().userAccessEnsure(this.getCommContext(), this);

			try {
				ensureUserAccessResult = ensureUserAccessOp.get();

			} catch (final InterruptedException e) {
				throw new AuthException(e);

			} catch (final ExecutionException e) {
				throw new AuthException(e);
			}

			if (ensureUserAccessResult == null) {
				throw new IllegalStateException("AuthFlow: userAccessEnsure() failed to get results");
			}

			// Didn't get an exception, now determine whether success or failure

			if (!ensureUserAccessResult.isSuccessfulResponse()) {
				Log.w(Constants.TAG, "AuthFlow: userAccessEnsure() got failure results");

				// These checks are done on failed result elements only
				try {
					// service exceptions are saved to the commContext so they can be retrieved later for diagnostic purposes
					final ServiceException serviceException = RequestUtilities.getServicesException(ensureUserAccessResult);
					if (serviceException != null) {
						this.getCommContext().addException(serviceException);
					}

					this._isBlacklistedOrUnsupported = ensureUserAccessResult.checkForBlacklistedOrUnsupported(this.getCommContext());

					// Every failure branch yields null. The checks run so that the blacklist flag
					// and the recorded exceptions are updated for later callers.
					if (this._isBlacklistedOrUnsupported) {
						Log.d(Constants.TAG, "AuthFlow: We are blacklisted or unsupported");
						result = null;
					} else if (ensureUserAccessResult.checkForUnauthorizedAndOKToReAuth(this.getCommContext())) {
						// we attempted to ensure a user access ID but it failed
						result = null;
					} else {
						// any other failure
						result = null;
					}
				} catch (final ServiceException e) {
					throw new AuthException(e);

				} catch (final JSONException e) {
					throw new AuthException(e);
				}
			} else {
				// SUCCESS, WE HAVE A USER ACCESS ID!!!
				Log.d(Constants.TAG, "AuthFlow: userAccessEnsure() got successful results");

				// Pull the user access ID from the response
				result = this.getIdFromReturn(ensureUserAccessResult);

				// A successful response without a user_access_id is treated as a failure. The
				// throw is caught below, so the method returns null and nothing is cached.
				if (StringUtility.isNullOrEmpty(result)) {
					throw new AuthException("AuthFlow: userAccessEnsure() failed to get a 'user_access_id' value");
				}

				// Claims and the ID are stored in memory on the CommContext before the ID is
				// persisted. If persisting throws, the outer catch still returns null even though
				// the context already holds the ID.
				AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
				AuthCachingManager.getInstance().setClaimsFromResult(ensureUserAccessResult);
				this.getCommContext().setUserAccessId(result);

				// cache the user access ID
				AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
				AuthCachingManager.getInstance().setUserAccessId(result, ensureUserAccessResult);
			}
		} catch (final Exception e) {
			Log.e(Constants.TAG, "AuthFlow: ensureUserAccess() failed", e);
			result = null;

		} finally {
			Log.d(Constants.TAG, "AuthFlow: ensureUserAccess() DONE");
		}

		return result;
	}

	/**
	 * Rely on the authorization services to ensure a valid user access for this provider WITH resorting to UI if necessary.
	 * 
	 * @return NULL if the ensure failed, otherwise the userAccessId
	 */
	@Override
	public String ensureUserAccessWithUI() {
		if (this._uiParent == null) {
			throw new IllegalStateException("'uiParent' cannot be NULL");
		}

		return this.ensureUserAccess();
	}

	/**
	 * Get the Account object in the Android Account framework associated with the given account name (from {@link #_ProviderDataNameKey}). This
	 * search is case sensitive.
	 * 
	 * @param accountName
	 *            the name key of the account
	 */
	private Account getAndroidAccountFromName(final String accountName) {
		for (final Account account : getAndroidAccounts()) {
			if (account.name.equals(accountName)) {
				return account;
			}
		}

		return null;
	}

	/**
	 * Get all Accounts that are of type "com.google" in the Android Account framework.
	 */
	private Account[] getAndroidAccounts() {
		final AccountManager manager = AccountManager.get(getCommContext().getApplicationContext());
		return manager.getAccountsByType("com.google");
	}

	/**
	 * Get a list of all the account names that are of type "com.google" within the Android Account framework. Entries for accounts without a
	 * name are NULL.
	 * 
	 * @return the list of account names, or NULL if the accounts could not be retrieved.
	 */
	private CharSequence[] getAndroidAccountNames() {
		final Account[] accounts = getAndroidAccounts();
		CharSequence[] accountNames = null;

		if (accounts != null) {
			accountNames = new CharSequence[accounts.length];

			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i] != null && !StringUtility.isNullOrEmpty(accounts[i].name)) {
					accountNames[i] = accounts[i].name;
				}
			}
		}

		return accountNames;
	}

	/**
	 * Get the account name from the cached provider data.
	 * 
	 * @return the account name or null if it is not available.
	 */
	private String getCachedAccountName() {
		String accountName = null;

		final UserAuthProviderAndDataCacheEntry cachedAccountData = AuthCachingManager.getInstance().getUserAuthProviderAndData();
		if (cachedAccountData != null && cachedAccountData.getCachedProviderData() != null) {
			accountName = cachedAccountData.getCachedProviderData().get(_ProviderDataNameKey);
			if (StringUtility.isNullOrEmpty(accountName)) {
				accountName = null;
			}
		}

		return accountName;
	}

	/**
	 * Compares the provided account with any cached account values to see if they agree or not.
	 * 
	 * @return TRUE if the two agree, FALSE if they do not
	 */
	private boolean validateAccountAgainstCache(final CharSequence availableAccountCharSeq) {
		boolean isMatch = true;

		final String cachedAccountName = getCachedAccountName();

		// An absent cache is treated as a match, so only a cached name that differs from the
		// available account fails.
		if (!StringUtility.isNullOrEmpty(cachedAccountName) && !cachedAccountName.equals(availableAccountCharSeq.toString())) {
			Log.v(Constants.TAG, String.format(
					"AuthFlow: getAndroidAccountNameViaUI() cached account and available account do not match [cache:%1$s available:%2$s]",
					cachedAccountName, availableAccountCharSeq));
			isMatch = false;
		}

		return isMatch;
	}

	/**
	 * Allows the user to select an Android account if multiple choices are available. Otherwise it simply takes the available account.
	 * 
	 * @return NULL if a valid account was not available, otherwise a String of the account name.
	 */
	private String getAndroidAccountNameViaUI() {
		Log.d(Constants.TAG, "AuthFlow: getAndroidAccountNameViaUI() START");

		final CharSequence[] accountNames = getAndroidAccountNames();
		String result = null;

		// accountNames is used without a null check here, unlike in isUINeeded(). A single account
		// that agrees with the cache, or with an empty cache, is taken without any UI.
		// accountResolved() also signals the resolution monitor with no one waiting, so the branch
		// below clears that signal before it waits for a pick.
		if (accountNames.length == 1 && validateAccountAgainstCache(accountNames[0])) {
			accountResolved(accountNames[0]);
			result = this._accountNameFromUI;
		} else if (this._uiParent != null) {
			this._accountNameFromUI = null;
			synchronized (this._asyncAccountResolutionMonitorObject) {
				this._asyncAccountResolutionWasSignalled = false;
			}

			// Building the dialog can itself resolve the account: when the single-account shortcut
			// applies, it returns null after calling accountResolved(). The wait below still
			// returns in that case, because the signal has already been set.
			final AlertDialog dialog = getAndroidAccountUI();
			if (dialog != null) {
				final List<Dialog> dlgList = new ArrayList<Dialog>(1);
				dlgList.add(dialog);
				this._uiParent.takeoverUI(dlgList);
			}
			try {
				// The dialog is shown on the main looper while this thread blocks in
				// asyncAccountResolutionWait(). The account list's onClick or onCancel then
				// releases it through accountResolved().
				if (dialog != null) {
					// PERFORM IN RUNNABLE
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								Log.d(Constants.TAG, "AuthFlow: getAndroidAccountNameViaUI() Showing dialog");
								dialog.show();
							} catch (final Exception e) {
								Log.e(Constants.TAG, "AuthFlow: getAndroidAccountNameViaUI() dialog.show() failed", e);

								// there was a problem, unblock the user
								asyncAccountResolutionNotify();
							} finally {
								Log.d(Constants.TAG, "AuthFlow: getAndroidAccountNameViaUI() Done showing dialog");
							}
						}
					});
				}
				try {
					asyncAccountResolutionWait();
				} catch (final InterruptedException e) {
					throw new AuthException(e);
				}
			} finally {
				// relinquishUI() runs only when takeoverUI() ran, which is whenever a dialog was
				// built. It is in finally so that an interrupted wait still hands the UI back.
				if (dialog != null) {
					this._uiParent.relinquishUI();
				}
			}

			Log.d(Constants.TAG, String.format("AuthFlow: getAndroidAccountNameViaUI() FINISHED Returning %1$s", this._accountNameFromUI));
			result = this._accountNameFromUI;
		} else {
			Log.d(Constants.TAG, "AuthFlow: getAndroidAccountNameViaUI() FINISHED Returning NULL");
		}

		return result;
	}

	private AlertDialog getAndroidAccountUI() {
		Log.v(Constants.TAG, "AuthFlow: getAndroidAccountUI() starting");
		AlertDialog resultDialog = null;
		final CharSequence[] accountNames = getAndroidAccountNames();

		if (accountNames != null && accountNames.length > 0) {
			if (accountNames.length == 1 && validateAccountAgainstCache(accountNames[0])) {
				resultDialog = null;

				accountResolved(accountNames[0]);
			} else {
				String title = this._uiParent.getTheTitle();
				// When the only account disagrees with the cached name, the title tells the user
				// that the earlier account is gone rather than using the parent's title.
				if (accountNames.length == 1 && !validateAccountAgainstCache(accountNames[0])) {
					title = "Account missing. Restore or pick new account.";
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(this._uiParent.getParentActivity());
				builder.setTitle(title);
				builder.setItems(accountNames, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						try {
							accountSelected(accountNames[item]);
						} catch (final Exception e) {
							Log.e(Constants.TAG, "AuthFlow: AlertDialog onClick() failed", e);
						}
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						try {
							// Cancelling resolves with null so the blocked auth thread returns
							// null, and then the parent activity is closed.
							accountResolved(null);
							UserAuthAndroidAccountProvider.this._uiParent.getParentActivity().finish();
						} catch (final Exception e) {
							Log.e(Constants.TAG, "AuthFlow: AlertDialog onCancel() failed", e);
						}
					}
				});
				resultDialog = getDialogInstance(builder);
			}
		} else {
			// With no Google accounts there is nothing to choose, so this dialog only explains the
			// requirement. Both OK and cancel resolve with null and close the parent activity.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this._uiParent.getParentActivity());
			builder.setMessage("You must create or sign in to a GMail account in order to use Getjar.");
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					try {
						accountResolved(null);
						UserAuthAndroidAccountProvider.this._uiParent.getParentActivity().finish();
					} catch (final Exception e) {
						Log.e(Constants.TAG, "AuthFlow: AlertDialog onClick() failed", e);
					}
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					try {
						accountResolved(null);
						UserAuthAndroidAccountProvider.this._uiParent.getParentActivity().finish();
					} catch (final Exception e) {
						Log.e(Constants.TAG, "AuthFlow: AlertDialog onClick() failed", e);
					}
				}
			});
			resultDialog = getDialogInstance(builder);
		}

		if (resultDialog != null) {
			Log.v(Constants.TAG, "AuthFlow: getAndroidAccountUI() returning an AlertDialog instance");
		} else {
			Log.v(Constants.TAG, "AuthFlow: getAndroidAccountUI() returning null");
		}

		return resultDialog;
	}

	/**
	 * Creates a dialog instance on the UI thread.
	 * 
	 * @param builder
	 *            the builder for building the dialog on the UI thread.
	 * @return the created dialog or null if it failed.
	 */
	private synchronized AlertDialog getDialogInstance(final AlertDialog.Builder builder) {
		Log.v(Constants.TAG, "AuthFlow: getDialogInstance() START");
		// This is cleared before posting, so that a failed builder.create() on the UI thread
		// returns null to the caller instead of an earlier call's dialog. The method is
		// synchronized, so only one build runs at a time per instance.
		this._createdDialog = null;

		// perform in [a] runnable
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Log.v(Constants.TAG, "AuthFlow: getDialogInstance() Creating a dialog instance on the UI thread");
					UserAuthAndroidAccountProvider.this._createdDialog = builder.create();

					// notify that the operation is complete.
					asyncDialogCreationNotify();
				} catch (final Exception e) {
					Log.e(Constants.TAG, "AuthFlow: getDialogInstance() failed", e);

					// there was a problem signal that the non dialog was "created"
					asyncDialogCreationNotify();
				} finally {
					Log.v(Constants.TAG, "AuthFlow: getDialogInstance() Done creating a dialog instance on the UI thread");
				}
			}
		});

		try {
			// wait for the dialog to be created.
			asyncDialogCreationWait();
		} catch (final InterruptedException e) {
			throw new AuthException(e);
		}

		Log.v(Constants.TAG, "AuthFlow: getDialogInstance() FINISHED");

		return this._createdDialog;
	}

	/**
	 * Wait for a signal that the dialog is created on the UI thread.
	 * 
	 * @throws InterruptedException
	 */
	private void asyncDialogCreationWait() throws InterruptedException {
		synchronized (this._asyncDialogCreationMonitorObject) {
			// This loop works like the account-resolution wait. The flag covers a dialog built
			// before this thread reaches wait(), and an interrupt does not abort the wait.
			while (!this._asyncDialogCreationWasSignalled) {
				try {
					this._asyncDialogCreationMonitorObject.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			// reset the monitor for the next wait
			this._asyncDialogCreationWasSignalled = false;
		}
	}

	/**
	 * Notify the wait to be done.
	 */
	private void asyncDialogCreationNotify() {
		synchronized (this._asyncDialogCreationMonitorObject) {
			this._asyncDialogCreationWasSignalled = true;
			this._asyncDialogCreationMonitorObject.notify();
		}
	}

	/**
	 * A user pick first resolves the account, which unblocks the waiter, and then refreshes
	 * licenses on a separate thread so the UI callback does not block on network work. Only picks
	 * made from the list do this; the no-dialog single-account path does not.
	 */
	private void accountSelected(final CharSequence selected) {
		accountResolved(selected);
		final CommContext commContext = getCommContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Refresh the cached server licenses (async) for the user.
				try {
					final SharedPreferences.Editor preferencesEditor = commContext.getApplicationContext()
							.getSharedPreferences("GetJarClientPrefs", Context.MODE_PRIVATE).edit();
					// Removing the timestamp before retrieveServerProductLicenses(true) makes the
					// license state look never checked, so the stored value cannot suppress the
					// refresh.
					preferencesEditor.remove("licenseCheckTimestamp").commit();

					preferencesEditor.commit();

					final LicenseEngine licenseEngine = new LicenseEngine(commContext);
					licenseEngine.retrieveServerProductLicenses(true);
					Log.i(Constants.TAG, "AuthFlow: accountSelected(): Updating License cache success");
				} catch (final Exception e) {
					Log.e(Constants.TAG, "AuthFlow: accountSelected(): Updating License cache failed", e);
				}
			}
		}, "Refresh License Cache Thread").start();
	}

	/**
	 * This is synchronized so the UI-thread callbacks and the calling thread do not interleave
	 * writes to _accountNameFromUI. Only a non-null name is written to the cache, as a one-entry
	 * map under the name key, tagged with this class. A null clears only the in-memory name and
	 * leaves any earlier cache entry in place.
	 */
	private synchronized void accountResolved(final CharSequence resolved) {
		try {
			if (resolved != null) {
				this._accountNameFromUI = resolved.toString();
				Log.i(Constants.TAG, String.format("AuthFlow: accountResolved(): '%1$s'", this._accountNameFromUI));

				final HashMap<String, String> providerDataToCache = new HashMap<String, String>(1);
				providerDataToCache.put(_ProviderDataNameKey, this._accountNameFromUI);
				AuthCachingManager.initialize(this.getCommContext().getApplicationContext());
				AuthCachingManager.getInstance().setUserAuthProviderAndData(
						new UserAuthProviderAndDataCacheEntry(this.getClass(), providerDataToCache));
			} else {
				this._accountNameFromUI = null;
				Log.i(Constants.TAG, "AuthFlow: accountResolved(): No account was resolved for use");
			}
		} finally {
			// This is in finally so that a cache write that throws still wakes the thread blocked
			// in getAndroidAccountNameViaUI().
			asyncAccountResolutionNotify();
		}
	}

	private void asyncAccountResolutionWait() throws InterruptedException {
		synchronized (this._asyncAccountResolutionMonitorObject) {
			// The flag is the handshake between the waiter and accountResolved(): a notify that
			// comes before the wait sets it, so the waiter returns at once instead of missing the
			// signal. The loop also absorbs spurious wakeups. An InterruptedException is only
			// printed and the loop keeps waiting, so an interrupt never ends the wait early.
			while (!this._asyncAccountResolutionWasSignalled) {
				try {
					this._asyncAccountResolutionMonitorObject.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			// reset the monitor for the next wait
			this._asyncAccountResolutionWasSignalled = false;
		}
	}

	private void asyncAccountResolutionNotify() {
		synchronized (this._asyncAccountResolutionMonitorObject) {
			this._asyncAccountResolutionWasSignalled = true;
			this._asyncAccountResolutionMonitorObject.notify();
		}
	}

	private String getIdFromReturn(final Result result) {
		String value = null;

		if (result != null) {
			try {
				// The ID is read from return.user_access_id. A missing or null "return", or a
				// parse error, gives null, and ensureUserAccess() turns that into an
				// AuthException.
				if (result.getResponseJson() != null && !result.getResponseJson().isNull("return")) {
					final JSONObject returnObject = result.getResponseJson().getJSONObject("return");

					if (returnObject != null && returnObject.has("user_access_id")) {
						value = returnObject.getString("user_access_id");
						Log.d(Constants.TAG, String.format("AuthFlow: getIdFromReturn: %1$s", value));
					}
				}
			} catch (final JSONException e) {
				// ignoring parse issues - the calling code handles a null value
			}
		}

		return value;
	}

	/**
	 * Returns a boolean indicating whether the provided cache entry is valid for use by this provider.
	 * 
	 * @param userAuthProviderAndData
	 *            the cache entry to validate
	 * @return TRUE if the cache entry is valid, FALSE if it's NULL, of the wrong type, or has invalid/missing cached provider data
	 */
	private boolean validateUserAuthProviderAndDataCacheEntry(final UserAuthProviderAndDataCacheEntry userAuthProviderAndData) {
		boolean isValid;

		if (userAuthProviderAndData == null) {
			Log.v(Constants.TAG, "AuthFlow: validateUserAuthProviderAndDataCacheEntry(): No cached provider data found");
			isValid = false;
		} else if (!userAuthProviderAndData.getUserAuthProviderType().isInstance(this)) {
			Log.v(Constants.TAG,
					String.format(
							"AuthFlow: validateUserAuthProviderAndDataCacheEntry(): Cached provider data is for '%1$s' and is not usable by '%2$s'",
							userAuthProviderAndData.getUserAuthProviderType().getName(), this.getClass().getName()));
			isValid = false;
		} else if (userAuthProviderAndData.getCachedProviderData() == null || userAuthProviderAndData.getCachedProviderData().size() <= 0
				|| !userAuthProviderAndData.getCachedProviderData().containsKey(_ProviderDataNameKey)
				|| StringUtility.isNullOrEmpty(userAuthProviderAndData.getCachedProviderData().get(_ProviderDataNameKey))) {
			Log.v(Constants.TAG,
					"AuthFlow: validateUserAuthProviderAndDataCacheEntry(): Cached provider data found without required content");
			isValid = false;
		} else {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Gets the provider filter required for offer retrieval
	 * 
	 * @return the provider filter identifier
	 */
	@Override
	public String getProviderFilter() {
		return "android_account";
	}
}
