package com.beltetor.sdk.data;

import java.net.URI;

/**
 * One named value of a {@link CachingManager}, with the ETag and source URI it was stored with.
 */
public class CacheEntry {
	private final String _name;
	private final String _value;
	private final String _etag;
	private final URI _uri;

	/**
	 * Holds no TTL or write time. Expiry is decided by the query that read the entry.
	 */
	public CacheEntry(String name, String value, String etag, URI uri) {
		_name = name;
		_value = value;
		_etag = etag;
		_uri = uri;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	public String getEtag() {
		return _etag;
	}

	public URI getUri() {
		return _uri;
	}
}
