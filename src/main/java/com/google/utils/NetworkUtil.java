/*
 * Answers whether the device has a connected active network, using the given context or else the
 * one stored by init. init keeps the application context rather than the caller's, so an Activity
 * passed in is not held by the static field. With no usable context or no connectivity service,
 * the check answers false instead of throwing.
 */
package com.google.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's one network check (DroidHelper.isNetworkAvailable and Shared.checkNetworkState
 * delegate here).
 */
public final class NetworkUtil {

	private static Context sContext;

	private NetworkUtil() {
	}

	/**
	 * Remembers the application context, used when a check is given no context.
	 */
	public static void init(Context context) {
		if (context != null) {
			final Context app = context.getApplicationContext();
			sContext = app != null ? app : context;
		}
	}

	/**
	 * @return true if the active network is connected. With no context given and none from init,
	 * or without a ConnectivityManager, the answer is false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			context = sContext;
		}
		if (context == null) {
			return false;
		}
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
