/*
 * Unchecked wrapper; request body building throws it around JSONException.
 */
package com.beltetor.sdk.exceptions;

public class CommunicationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CommunicationException(Throwable cause) {
		super(cause);
	}
}
