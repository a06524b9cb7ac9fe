/*
 * Turns a Serializable object into one line of Base64 text and back. Encoding writes the object
 * with ObjectOutputStream and encodes the bytes with NO_WRAP; decoding reverses both steps.
 */
package com.beltetor.sdk.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization as Base64 text, so that an object can be kept where only strings are stored.
 */
public final class Base64 {
	private Base64() {
	}

	public static String encodeObject(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		try {
			out.writeObject(object);
		} finally {
			// Closing before toByteArray flushes the object stream's buffer; reading the bytes
			// earlier could miss data.
			out.close();
		}

		return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
	}

	public static Object decodeToObject(String encoded) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
				android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
