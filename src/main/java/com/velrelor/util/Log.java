/*
 * Wraps android.util.Log with varargs formatting: each level method builds its text through format
 * and passes the tag on unchanged.
 */
package com.velrelor.util;

import java.util.IllegalFormatException;

/**
 * The project's logger. Messages are printf-style format strings when arguments are given and
 * plain text otherwise; everything goes to android.util.Log.
 */
public final class Log {

	private Log() {
	}

	public static void v(String tag, String msg, Object... args) {
		android.util.Log.v(tag, format(msg, args));
	}

	public static void d(String tag, String msg, Object... args) {
		android.util.Log.d(tag, format(msg, args));
	}

	public static void i(String tag, String msg, Object... args) {
		android.util.Log.i(tag, format(msg, args));
	}

	public static void w(String tag, String msg, Object... args) {
		android.util.Log.w(tag, format(msg, args));
	}

	public static void e(String tag, String msg, Object... args) {
		android.util.Log.e(tag, format(msg, args));
	}

	/**
	 * Formats only when arguments are present, so a plain message may hold a '%'. A format that
	 * does not fit its arguments is logged as it is, with the arguments after it.
	 */
	private static String format(String msg, Object... args) {
		// android.util.Log always receives a non-null message, even for a null msg.
		if (msg == null) {
			msg = "null";
		}
		if (args == null || args.length == 0) {
			return msg;
		}
		try {
			// String.format uses the default locale, so numbers follow local formatting.
			return String.format(msg, args);
		} catch (IllegalFormatException e) {
			final StringBuilder builder = new StringBuilder(msg);
			for (Object arg : args) {
				builder.append(' ').append(arg);
			}
			return builder.toString();
		}
	}
}
