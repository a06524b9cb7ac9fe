package com.beltetor.sdk.comm.auth;

import android.app.Activity;
import android.app.Dialog;

import java.util.List;

/**
 * The activity that the auth flow shows its dialogs on.
 */
public interface AuthUIParentInterface {
	/**
	 * These are the dialogs that relinquishUI dismisses in MainActivity.
	 */
	void takeoverUI(List<Dialog> dialogs);

	void relinquishUI();

	String getTheTitle();

	Activity getParentActivity();
}
