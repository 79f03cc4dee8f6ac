/*
 * Sets up the app-wide services when the process starts, and holds the settings and small actions
 * that the screens share. onCreate records the instance first. It then works out the wallpaper
 * folder again, initialises Shared and NetworkUtil, creates the VelrelorService client, makes the
 * cache folders and restores the family filter from preferences. PlugInManager is initialised
 * last. The static state (content level, tracker, licence) can be read from any thread: the
 * content level is volatile, and the tracker and licence are guarded by the class lock. The market
 * and e-mail actions start activities and fall back to a toast when no app handles them.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.utils.NetworkUtil;
import com.velrelor.plugin.AbstractLicensePlugIn;
import com.velrelor.plugin.PlugInManager;
import com.velrelor.services.CacheManager;
import com.velrelor.services.VelrelorService;
import com.velrelor.util.Log;
import com.velrelor.util.Shared;
import com.velrelor.wallpapers.layer.GridLayer;

import java.io.File;

/**
 * The application: sets up the shared helpers, the web-service client, the cache folders, the
 * family filter and the plug-ins, and holds the app-wide settings and actions.
 */
@SuppressWarnings("deprecation")
public class PattayaApplication extends Application {

	private static final String TAG = PattayaApplication.class.getSimpleName();

	/**
	 * Set in onCreate. getTracker passes it to the tracker as its Context, and updateContentFilter
	 * skips saving while it is still null.
	 */
	public static PattayaApplication sInstance;

	/** One hour, in milliseconds. */
	public static final String DEFAULT_AUTO_CHANGE_INTERVAL_VALUE = "3600000";

	/**
	 * Folder of the saved wallpapers: "<external storage>/Velrelor/Wallpapers", as in
	 * SettingsActivity and CacheManager. Worked out again in onCreate, since the storage folder
	 * may differ from run to run.
	 */
	public static String WALLPAPER_PATH = wallpaperPath();

	private static final String GA_ACCOUNT_ID = "UA-00000000-1";

	private static final String KEY_FILTER_SEXUAL = "filter_sexual";
	private static final String KEY_TOP_APP_NEW_MARK = "top_app_new_mark";

	private static final String SUPPORT_EMAIL = "support@mail.example";

	private static final String LICENSE_KEY_DISABLE_ADS = "disable_ads";

	/** 0 shows everything; 1 = the family filter is on. */
	private static volatile int sContentLevel;

	private static GoogleAnalyticsTracker sTracker;

	private static AbstractLicensePlugIn sLicense;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the init calls, so that getTracker and updateContentFilter have a
		// Context from here on.
		sInstance = this;
		WALLPAPER_PATH = wallpaperPath();

		Shared.init(this);
		NetworkUtil.init(this);
		VelrelorService.getInstance();
		CacheManager.getInstance().ensureDirs();

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the saved choice into sContentLevel and writes the same value back, which
		// leaves the preference as it was; on first run it defaults to off, level 0.
		updateContentFilter(sp.getBoolean(KEY_FILTER_SEXUAL, false));

		// Last, so that the content level and the cache folders are ready before any plug-in
		// starts.
		PlugInManager.init(this);
	}

	private static String wallpaperPath() {
		// Built again on each call from the current external storage directory, e.g. a directory
		// of /storage/emulated/0 gives /storage/emulated/0/Velrelor/Wallpapers.
		return Environment.getExternalStorageDirectory() + File.separator + "Velrelor"
				+ File.separator + "Wallpapers";
	}

	/**
	 * @return the analytics tracker, started on first use.
	 */
	public static synchronized GoogleAnalyticsTracker getTracker() {
		// The lock keeps two first callers from both starting a tracker; onCreate must have run,
		// since sInstance is the Context the tracker is started with.
		if (sTracker == null) {
			final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start(GA_ACCOUNT_ID, sInstance);
			sTracker = tracker;
		}
		return sTracker;
	}

	/**
	 * Turns the family filter on or off: sets the content level the web service is asked for
	 * (see getContentLevel) and keeps the choice in the filter_sexual preference.
	 */
	public static void updateContentFilter(boolean familyFilterOn) {
		// Written before the preference and without needing an instance, so getContentLevel
		// reflects the change at once; being volatile, other threads see it too.
		sContentLevel = familyFilterOn ? 1 : 0;
		if (sInstance != null) {
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background.
			PreferenceManager.getDefaultSharedPreferences(sInstance).edit()
					.putBoolean(KEY_FILTER_SEXUAL, familyFilterOn).apply();
		}
	}

	/**
	 * @return 0 for all content, 1 when the family filter is on.
	 */
	public static int getContentLevel() {
		return sContentLevel;
	}

	/**
	 * @return true until setShowTopAppNewMarkIcon(false), i.e. until the top apps have been seen.
	 */
	public boolean isShowTopAppNewMarkIcon() {
		// Defaults to true, so a fresh install shows the mark.
		return PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(KEY_TOP_APP_NEW_MARK, true);
	}

	public void setShowTopAppNewMarkIcon(boolean show) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(KEY_TOP_APP_NEW_MARK, show).apply();
	}

	/**
	 * Opens the market page of a package.
	 */
	public static void openMarket(Context context, String packageName) {
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		// A Context that is not an Activity, such as this application, can only start an activity
		// in a new task; an Activity starts it in its own.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No app handles market: links, for example without a store installed, so a toast is
			// shown instead of the exception escaping.
			Toast.makeText(context, R.string.toast_msg_can_not_find_market, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Starts an e-mail to support reporting a wallpaper.
	 */
	public static void reportByEmail(int wallpaperId, Context context) {
		// ACTION_SENDTO with a mailto: Uri offers only e-mail apps; the wallpaper id is the format
		// argument of both the subject and the body string.
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_subject, wallpaperId));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.report_body, wallpaperId));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.repot_failed_message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @return the analytics category of what the grid shows: "Wallpaper Viewer" (one item full
	 * screen), "Search Results", "Albums Gallery" (the album stacks), "Album Wallpapers" (the
	 * wallpapers of an album) or "Wallpapers Gallery".
	 */
	public static String determineGACategory(GridLayer gridLayer) {
		// With no grid yet, the general gallery category is reported.
		if (gridLayer == null) {
			return "Wallpapers Gallery";
		}
		// The checks run in priority order: fullscreen beats search, and search beats albums, so a
		// fullscreen item reached through search counts as Wallpaper Viewer.
		if (gridLayer.getState() == GridLayer.STATE_FULL_SCREEN) {
			return "Wallpaper Viewer";
		}
		if (gridLayer.isSearchMode()) {
			return "Search Results";
		}
		if (gridLayer.isSpecialAlbums()) {
			// For online albums, state 1 means one album is open; any other state reaching here
			// shows the album stacks.
			return gridLayer.getState() == GridLayer.STATE_GRID_VIEW ? "Album Wallpapers" : "Albums Gallery";
		}
		return "Wallpapers Gallery";
	}

	/**
	 * Called by PlugInManager when a licence plug-in is installed; only the "disable_ads"
	 * licence is taken.
	 */
	public static synchronized void enableLicense(AbstractLicensePlugIn license) {
		// A licence with any other key, or a null licence, is ignored, so only a disable_ads
		// plug-in changes isLicensed.
		if (license != null && LICENSE_KEY_DISABLE_ADS.equals(license.getLicenseKey())) {
			sLicense = license;
			Log.i(TAG, "Licence %s enabled.", LICENSE_KEY_DISABLE_ADS);
		}
	}

	/**
	 * Called by PlugInManager when a licence plug-in is removed.
	 */
	public static synchronized void disableLicense(AbstractLicensePlugIn license) {
		if (license != null && LICENSE_KEY_DISABLE_ADS.equals(license.getLicenseKey())) {
			// Clears whichever disable_ads licence is held, whether or not it is the same object
			// as the one passed in.
			sLicense = null;
			Log.i(TAG, "Licence %s disabled.", LICENSE_KEY_DISABLE_ADS);
		}
	}

	/**
	 * @return true while a "disable_ads" licence plug-in is enabled.
	 */
	public static synchronized boolean isLicensed() {
		return sLicense != null;
	}
}
