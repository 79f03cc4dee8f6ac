/*
 * Answers whether a String array holds a value, exactly or ignoring case, scanning in order and
 * treating a null array as empty.
 */
package com.velrelor.util;

/**
 * Lookups in String arrays. A null array contains nothing.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean contains(String[] array, String value) {
		if (array == null) {
			return false;
		}
		for (String item : array) {
			// A null value matches only a null item, so null elements never throw.
			if (item == null ? value == null : item.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsIgnoreCase(String[] array, String value) {
		if (array == null) {
			return false;
		}
		for (String item : array) {
			if (item == null ? value == null : item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}
}
