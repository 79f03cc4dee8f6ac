/*
 * Plain stand-in for the MoboSquare newsletter SDK: there is no newsletter server. A subscription
 * records the address (and product key) in the app's SharedPreferences, so getSubscribedEmail
 * returns it after a restart, and tells the listener: onSubscribeBegin when it starts, then
 * onSubscribeComplete on the main thread (true once recorded, false for an invalid address); each
 * goes to the listener set when it is delivered.
 */
package com.mobosquare.sdk.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.mobosquare.sdk.subscription.util.StringUtil;

public final class SubscriptionManager {

	public interface SubscriptionListener {
		void onSubscribeBegin();

		void onSubscribeCancel();

		void onSubscribeComplete(boolean successful);
	}

	private static final String PREFS_NAME = "mobosquare_subscription";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PRODUCT_KEY = "product_key";

	private static SubscriptionManager sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SubscriptionListener mListener;

	private SubscriptionManager(Context context) {
		mContext = context;
	}

	/**
	 * @return the manager of context's application.
	 */
	public static synchronized SubscriptionManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new SubscriptionManager(app);
		}
		return sInstance;
	}

	/**
	 * @return the last address subscribed, or null if none.
	 */
	public String getSubscribedEmail() {
		return getPreferences().getString(KEY_EMAIL, null);
	}

	public void setSubscribeListener(SubscriptionListener listener) {
		mListener = listener;
	}

	/**
	 * Subscribes email to the newsletter of productKey. extras is not used.
	 */
	public void startSubscribe(final String email, final String productKey, Object extras) {
		runOnMainThread(new Runnable() {
			public void run() {
				final SubscriptionListener listener = mListener;
				if (listener != null) {
					listener.onSubscribeBegin();
				}
			}
		});

		final boolean successful = StringUtil.isEmailValid(email);
		if (successful) {
			getPreferences().edit()
					.putString(KEY_EMAIL, email)
					.putString(KEY_PRODUCT_KEY, productKey)
					.apply();
		}

		mHandler.post(new Runnable() {
			public void run() {
				final SubscriptionListener listener = mListener;
				if (listener != null) {
					listener.onSubscribeComplete(successful);
				}
			}
		});
	}

	private void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mHandler.post(runnable);
		}
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
