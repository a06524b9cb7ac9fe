/*
 * Holds the log tag that the SDK's Log calls use.
 */
package com.beltetor.sdk.utilities;

public final class Constants {
	public static final String TAG = "BeltetorSDK";

	private Constants() {
	}
}
