/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package com.beltetor.sdk.exceptions;

public class AuthException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AuthException(String message) {
		super(message);
	}

	public AuthException(Throwable cause) {
		super(cause);
	}
}
