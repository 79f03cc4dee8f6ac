/*
 * Collects an email address, checks its form and passes it with the product key to the shared
 * SubscriptionManager, whose listener callbacks drive a progress dialog and close the screen on
 * success. onCreate must read the manifest meta-data before starting the tracker, because the
 * static TrackerHelper starts Google Analytics with the static key that readMetadata fills in.
 * Button clicks report Done or Cancel events through the helper, and onDestroy dispatches queued
 * events and detaches the listener from the manager.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mobosquare.sdk.subscription.SubscriptionManager;
import com.mobosquare.sdk.subscription.util.StringUtil;

/***
 * This class is used to deal with subscribe related functionalities.
 * 
 * 
 */
public class SubscriptionActivity extends Activity implements View.OnClickListener {

	/** used to set google analytics */
	public static class TrackerHelper {
		public enum Category {
			MoboSquare
		}

		public enum Action {
			Done, Cancel
		}

		public enum Label {
			Newsletter
		}

		private static GoogleAnalyticsTracker tracker = null;
		/**
		 * Only the one-argument getInstance sets this flag, so after the two-argument variant
		 * alone trackEvent, trackPageView, disPatch and stop do nothing.
		 */
		private static boolean isStart = false;

		/**
		 * The first call creates and starts the tracker, and later calls return that same instance
		 * whatever context is passed, so sGoogleAnalyticsKey must hold its final value before the
		 * first call.
		 */
		public static GoogleAnalyticsTracker getInstance(Context context) {
			if (tracker == null) {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start(sGoogleAnalyticsKey, context);
				isStart = true;
			}
			return tracker;
		}

		public static GoogleAnalyticsTracker getInstance(Context context, int dispatcherInterval) {
			if (tracker == null) {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start(sGoogleAnalyticsKey, dispatcherInterval, context);
			}
			return tracker;
		}

		/**
		 * Each call is a no-op until the tracker has been started through the one-argument
		 * getInstance.
		 */
		public static void trackEvent(Category category, Action action, Label label, int value) {
			if (isStart && tracker != null) {
				tracker.trackEvent(category.toString(), action.toString(), label.toString(), value);
			}
		}

		public static void trackPageView(String pageName) {
			if (isStart && tracker != null) {
				tracker.trackPageView(pageName);
			}
		}

		public static void disPatch() {
			if (isStart && tracker != null) {
				tracker.dispatch();
			}
		}

		public static void stop() {
			if (isStart && tracker != null) {
				tracker.stop();
			}
		}
	}

	private final static String TAG = SubscriptionActivity.class.getSimpleName();

	/** dialog ids */
	private static final int DIALOG_SUBSCRIBING = 0;

	/**
	 * Both keys are static, so every instance shares them. readMetadata overwrites these defaults
	 * with the entries of the manifest's meta-data bundle.
	 */
	private static String sProductKey = "Unknown"; // product_key;
	private static String sGoogleAnalyticsKey = "Unknown"; // google_analytics_key

	private final static String URL_PRIVACY_POLICY = "http://services.wallpaper-app.example/static/v3/user/templates/PrivatePolicy.htm";

	private static String METADATA_NAME_PRODUCT_KEY = "subscription.product_key";

	private static String METADATA_NAME_ANALYTICS_KEY = "subscription.google_analytics_key";

	private EditText mEmailEditText;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_subscription_done: // Subscribe event.
			// Every click counts as one event with value 1, whether or not the email turns out to
			// be valid.
			TrackerHelper.trackEvent(TrackerHelper.Category.MoboSquare, TrackerHelper.Action.Done, TrackerHelper.Label.Newsletter, 1);
			subscribe(mEmailEditText.getText().toString());
			break;
		case R.id.button_subscription_cancel:
			TrackerHelper.trackEvent(TrackerHelper.Category.MoboSquare, TrackerHelper.Action.Cancel, TrackerHelper.Label.Newsletter, 1);
			finish();
			break;
		case R.id.text_subscription_mobosquare:
			// Use external browser
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.mobosquare.com/developer/features/newsletter"));
			startActivity(intent);
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before TrackerHelper.getInstance below, so the tracker starts with the manifest key
		// instead of the "Unknown" default.
		readMetadata();
		setContentView(R.layout.subscription_mobo);
		setupViews();
		SubscriptionActivity.TrackerHelper.getInstance(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		// Prefills the field with a previously subscribed address on every resume, which replaces
		// any text typed before the pause.
		String email = SubscriptionManager.getInstance(this).getSubscribedEmail();
		if (!TextUtils.isEmpty(email)) {
			mEmailEditText.setText(email);
		}
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SUBSCRIBING:
			// ProgressDialog.show returns a dialog that is already visible; showDialog caches it
			// by id so that dismissDialog in the listener can hide it.
			dialog = ProgressDialog.show(this, null, getString(R.string.dialog_subscription_loading));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		SubscriptionActivity.TrackerHelper.disPatch();
		// The manager is shared: a request still running must not call back into this activity.
		SubscriptionManager.getInstance(this).setSubscribeListener(null);
		super.onDestroy();
	}

	/***
	 * Read and retrieve Metadata from Android Manifest
	 */
	private final void readMetadata() {
		// Points at this activity's own manifest entry, so only meta-data declared on that entry
		// is read.
		final ComponentName componentName = new ComponentName(SubscriptionActivity.this, SubscriptionActivity.class);
		try {
			final PackageManager packageManager = getPackageManager();
			ActivityInfo activityInformation = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
			Bundle meta = activityInformation.metaData;

			if (meta != null) {
				// An absent entry keeps the value it had.
				sProductKey = meta.getString(METADATA_NAME_PRODUCT_KEY, sProductKey);
				sGoogleAnalyticsKey = meta.getString(METADATA_NAME_ANALYTICS_KEY, sGoogleAnalyticsKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, "Some parameters are not initiated properly.");
			e.printStackTrace();
		}
	}

	/***
	 * Initialize UI elements.
	 */
	private void setupViews() {
		mEmailEditText = (EditText) findViewById(R.id.newsletter_email);

		TextView privacyPolicyTextView = (TextView) findViewById(R.id.text_subscription_privacy_policy);
		// Every exact lowercase "privacy policy" in the resource text becomes an anchor; for
		// example, "Read our privacy policy" becomes "Read our <a href='…'>privacy policy</a>".
		// Text without that phrase stays plain with no link.
		CharSequence text = getString(R.string.text_subscription_privacy_policy).replace("privacy policy", "<a href='" + URL_PRIVACY_POLICY + "'>privacy policy</a>");
		privacyPolicyTextView.setText(Html.fromHtml(text.toString()));
		// Without this movement method the anchor is drawn but does not open on tap.
		privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void showToast(int resId) {
		Toast.makeText(SubscriptionActivity.this, resId, Toast.LENGTH_SHORT).show();
	}

	/***
	 * Start subscription process; here we call MoboSquare API
	 * 
	 * @param email
	 */
	private void subscribe(String email) {
		// An address that fails the format check only shows a toast, and no request or progress
		// dialog starts.
		if (StringUtil.isEmailValid(email)) {
			SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(this);
			// The listener is set again on each attempt because the manager is shared, and
			// onDestroy clears it.
			subscriptionManager.setSubscribeListener(mLoadSubscriptionListener);
			subscriptionManager.startSubscribe(email, sProductKey, null);
		} else {
			showToast(R.string.toast_subscription_illegal_email);
		}
	}

	private final SubscriptionManager.SubscriptionListener mLoadSubscriptionListener = new SubscriptionManager.SubscriptionListener() {
		@Override
		public void onSubscribeBegin() {
			// The dialog stays up until onSubscribeComplete dismisses it.
			showDialog(DIALOG_SUBSCRIBING);
		}

		@Override
		public void onSubscribeCancel() {
		}

		@Override
		public void onSubscribeComplete(boolean successful) {
			// The dialog is dismissed before either toast; on failure the screen stays open so the
			// user can correct the address and try again.
			dismissDialog(DIALOG_SUBSCRIBING);
			if (successful) {
				showToast(R.string.toast_subscription_successful);
				finish();
			} else {
				showToast(R.string.toast_subscription_failed);
			}
		}
	};
}
