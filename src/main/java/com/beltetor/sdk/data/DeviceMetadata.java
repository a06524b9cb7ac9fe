/*
 * Builds a fresh map of three device values on each call: the Android ID from secure settings, the
 * model and the OS release. Each is tagged AVAILABLE, or NOT_AVAILABLE when it is null or empty.
 */
package com.beltetor.sdk.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.beltetor.sdk.data.MetadataValue.MetadataReliability;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * The values read from the device that identify it to the authorization service.
 */
public class DeviceMetadata {
	private final Context _androidContext;

	public DeviceMetadata(Context androidContext) {
		if (androidContext == null) {
			throw new IllegalArgumentException("'androidContext' cannot be NULL");
		}

		_androidContext = androidContext;
	}

	public Map<String, MetadataValue> getMetadataWithReliability() {
		Map<String, MetadataValue> metadata = new HashMap<String, MetadataValue>();

		put(metadata, "device.android_id", Settings.Secure.getString(
				_androidContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		put(metadata, "device.model", Build.MODEL);
		put(metadata, "device.os.version", Build.VERSION.RELEASE);

		return metadata;
	}

	/**
	 * An empty string counts as unavailable, just as null does; the value itself is kept as read.
	 */
	private static void put(Map<String, MetadataValue> metadata, String key, String value) {
		metadata.put(key, new MetadataValue(value, StringUtility.isNullOrEmpty(value)
				? MetadataReliability.NOT_AVAILABLE : MetadataReliability.AVAILABLE));
	}
}
