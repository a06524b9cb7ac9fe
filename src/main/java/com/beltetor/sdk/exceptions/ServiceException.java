package com.beltetor.sdk.exceptions;

/**
 * An error that the authorization service answered with.
 */
public class ServiceException extends RuntimeException {
	/**
	 * When built from an error answer, the message reads "code: message".
	 */
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
