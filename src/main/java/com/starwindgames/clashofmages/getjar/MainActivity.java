package com.starwindgames.clashofmages.getjar;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.auth.AuthFlow;
import com.beltetor.sdk.comm.auth.AuthUIParentInterface;
import com.beltetor.sdk.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity. The game itself is not part of this project: its screen is a plain
 * placeholder. The activity starts the auth flow off the main thread, with itself as the UI parent
 * that shows the flow's dialogs.
 */
public class MainActivity extends Activity implements AuthUIParentInterface {
	private final List<Dialog> _dialogs = new ArrayList<Dialog>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView placeholder = new TextView(this);
		placeholder.setText("Game screen placeholder");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setBackgroundColor(Color.rgb(40, 40, 90));
		placeholder.setGravity(Gravity.CENTER);
		setContentView(placeholder);

		// Only the application context is kept from this activity.
		final CommContext commContext = new CommContext(this);
		// AuthFlow.run blocks on network calls and, with a UI parent, must not run on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(Constants.TAG, String.format("AuthFlow: MainActivity got user access ID [%1$s]",
							AuthFlow.run(commContext, MainActivity.this)));
				} catch (Exception e) {
					// Failures are only logged. The screen stays up without a user access ID.
					Log.e(Constants.TAG, "AuthFlow: MainActivity auth flow failed", e);
				}
			}
		}, "Auth Flow Thread").start();
	}

	@Override
	public synchronized void takeoverUI(List<Dialog> dialogs) {
		_dialogs.addAll(dialogs);
	}

	@Override
	public synchronized void relinquishUI() {
		for (Dialog dialog : _dialogs) {
			// Each handed-over dialog is dismissed and then forgotten, so a later takeover starts
			// empty.
			dialog.dismiss();
		}
		_dialogs.clear();
	}

	@Override
	public String getTheTitle() {
		return "Choose an account";
	}

	@Override
	public Activity getParentActivity() {
		return this;
	}
}
