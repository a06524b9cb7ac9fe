package com.beltetor.sdk.comm.auth;

import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.data.MetadataValue.MetadataReliability;

import java.util.Map;

final class AuthMetadataUtility {
	private static final String _SDKVersion = "1.0";

	private AuthMetadataUtility() {
	}

	/**
	 * Adds the SDK's own values to a provider's metadata; they replace any of the same name.
	 */
	protected static void addSDKMetadataValues(Map<String, MetadataValue> metadata) {
		// These put calls replace entries of the same name, so calling this last lets the SDK's
		// values win over a provider's.
		metadata.put("sdk.version", new MetadataValue(_SDKVersion, MetadataReliability.AVAILABLE));
		metadata.put("sdk.platform", new MetadataValue("android", MetadataReliability.AVAILABLE));
	}
}
