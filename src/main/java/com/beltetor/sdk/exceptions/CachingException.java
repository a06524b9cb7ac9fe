/*
 * Unchecked wrapper; CachingManager throws it around URISyntaxException.
 */
package com.beltetor.sdk.exceptions;

public class CachingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CachingException(Throwable cause) {
		super(cause);
	}
}
