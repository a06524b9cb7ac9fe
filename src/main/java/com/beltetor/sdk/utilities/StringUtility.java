/*
 * String checks; isNullOrEmpty treats null and zero length alike.
 */
package com.beltetor.sdk.utilities;

public final class StringUtility {
	private StringUtility() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
