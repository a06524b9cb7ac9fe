package com.beltetor.sdk.data;

/**
 * One metadata value sent to the authorization service, with whether it could be read.
 */
public class MetadataValue {
	public enum MetadataReliability {
		AVAILABLE, NOT_AVAILABLE
	}

	private final String _value;
	private final MetadataReliability _reliability;

	/**
	 * The value may be null. The reliability may not.
	 */
	public MetadataValue(String value, MetadataReliability reliability) {
		if (reliability == null) {
			throw new IllegalArgumentException("'reliability' cannot be NULL");
		}

		_value = value;
		_reliability = reliability;
	}

	public String getValue() {
		return _value;
	}

	public MetadataReliability getReliability() {
		return _reliability;
	}
}
