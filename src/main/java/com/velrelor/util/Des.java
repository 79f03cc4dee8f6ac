/*
 * Offers one helper, decrypt, which hands back exactly the string it is given, null included.
 */
package com.velrelor.util;

/**
 * The code's own string-hiding helper. No decoder is written here: decrypt hands its input back
 * unchanged, so its callers (the share and description links) carry the plain key segment,
 * e.g. "c_12_recent".
 */
public final class Des {

	private Des() {
	}

	public static String decrypt(String value) {
		return value;
	}
}
