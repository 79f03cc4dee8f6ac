/*
 * Tells whether a string has any visible content, for blank checks such as search keywords.
 */
package com.velrelor.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return true if s is null, empty or made only of whitespace.
	 */
	public static boolean isNullOrWhitespaces(String s) {
		if (s == null) {
			return true;
		}
		final int length = s.length();
		for (int i = 0; i < length; i++) {
			// isSpaceChar also catches Unicode spaces such as the no-break space U+00A0, which
			// isWhitespace rejects.
			if (!Character.isWhitespace(s.charAt(i)) && !Character.isSpaceChar(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
