package com.beltetor.sdk.comm;

import android.content.Context;

import com.beltetor.sdk.data.DeviceMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * What one auth flow shares between its calls: the app's context, the device's metadata, the auth
 * token and user access ID as they are obtained, and the exceptions the flow records.
 */
public class CommContext {
	/**
	 * Callers pass an activity, but only its application context is kept, so this object never
	 * holds the activity.
	 */
	private final Context _applicationContext;
	private final DeviceMetadata _deviceMetadata;
	private final List<Exception> _exceptions = new ArrayList<Exception>();

	/**
	 * Volatile because request threads set these values while the flow's thread reads them.
	 */
	private volatile String _authToken = null;
	private volatile String _userAccessId = null;

	public CommContext(Context androidContext) {
		if (androidContext == null) {
			throw new IllegalArgumentException("'androidContext' cannot be NULL");
		}

		_applicationContext = androidContext.getApplicationContext();
		_deviceMetadata = new DeviceMetadata(_applicationContext);
	}

	public Context getApplicationContext() {
		return _applicationContext;
	}

	public DeviceMetadata getDeviceMetadata() {
		return _deviceMetadata;
	}

	public String getAuthToken() {
		return _authToken;
	}

	public void setAuthToken(String authToken) {
		_authToken = authToken;
	}

	public String getUserAccessId() {
		return _userAccessId;
	}

	public void setUserAccessId(String userAccessId) {
		_userAccessId = userAccessId;
	}

	/**
	 * Synchronized because exceptions may be added from several request threads.
	 */
	public synchronized void addException(Exception exception) {
		_exceptions.add(exception);
	}
}
