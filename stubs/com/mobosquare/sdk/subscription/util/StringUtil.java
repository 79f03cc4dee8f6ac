/*
 * Plain stand-in for the MoboSquare newsletter SDK's string helper: an e-mail address check with
 * a plain regular expression.
 */
package com.mobosquare.sdk.subscription.util;

import java.util.regex.Pattern;

public final class StringUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private StringUtil() {
	}

	/**
	 * @return true for an address like "name@host.example"; false for null and anything else.
	 */
	public static boolean isEmailValid(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
