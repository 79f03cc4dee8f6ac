/*
 * Forwards a Context-based network check to NetworkUtil, so code in this package calls one local
 * helper.
 */
package com.velrelor.util;

import android.content.Context;

import com.google.utils.NetworkUtil;

public final class DroidHelper {

	private DroidHelper() {
	}

	/**
	 * Same check as NetworkUtil.isNetworkAvailable; safe on any thread.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}
}
