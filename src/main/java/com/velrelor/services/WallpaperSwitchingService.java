/*
 * Keeps the chosen wallpaper source in a private preferences file, and on each service start sets
 * the next bitmap of that source as the system wallpaper. saveToPreferences writes the source and
 * loadFromPreferences reads it into a Bundle. createWallpaperSet maps that Bundle to a category
 * set, a folder set or a plug-in, and changeWallpaper ties these together under one lock. Each
 * start runs on its own thread, calls onWallpaperChanged and then stops that start.
 */
package com.velrelor.services;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.velrelor.data.CategoryWallpaperSet;
import com.velrelor.data.DirectoryWallpaperSet;
import com.velrelor.data.WallpaperSet;
import com.velrelor.plugin.AbstractWallpaperSetPlugIn;
import com.velrelor.plugin.PlugIn;
import com.velrelor.plugin.PlugInManager;
import com.velrelor.plugin.PlugInProxy;
import com.velrelor.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Changes the wallpaper: each start takes the next wallpaper from the active source on a worker
 * thread, sets it and stops. The active source is kept in the preferences (see
 * {@link #loadFromPreferences(Context)}); the application's subclass schedules the starts.
 */
public abstract class WallpaperSwitchingService extends Service {
	private static final String TAG = WallpaperSwitchingService.class.getSimpleName();

	protected static final String PREFS_NAME = "wallpaper_switching";

	/**
	 * The same keys name both the preference entries and the Bundle extras, so one Bundle can go
	 * to saveToPreferences and createWallpaperSet alike.
	 */
	public static final String KEY_SOURCE = "source";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_CATEGORY_NAME = "category_name";
	public static final String KEY_DIRECTORYS = "directorys";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_CLASS = "class";

	/**
	 * These values are stored as they are, so changing one makes an already stored source unknown
	 * to createWallpaperSet.
	 */
	public static final String SOURCE_DEFAULT = "default";
	public static final String SOURCE_RANDOM = "random";
	public static final String SOURCE_CATEGORY = "category";
	public static final String SOURCE_LOCAL = "local";
	public static final String SOURCE_EXTERNAL = "extranal";

	/**
	 * One change at a time.
	 */
	private static final Object sChangeLock = new Object();

	/**
	 * The worker of the latest start.
	 */
	private static volatile Thread sWorker;

	/**
	 * Reads the active source back: "source" (empty if none is stored), "category" (int),
	 * "category_name", "directorys" (String[]), "package" and "class", each only when stored.
	 * Never returns null.
	 */
	public static Bundle loadFromPreferences(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final Bundle bundle = new Bundle();
		bundle.putString(KEY_SOURCE, prefs.getString(KEY_SOURCE, ""));
		if (prefs.contains(KEY_CATEGORY)) bundle.putInt(KEY_CATEGORY, prefs.getInt(KEY_CATEGORY, 0));
		if (prefs.contains(KEY_CATEGORY_NAME)) bundle.putString(KEY_CATEGORY_NAME, prefs.getString(KEY_CATEGORY_NAME, null));
		// The folders are stored as a JSON array in one string. If it cannot be parsed the key is
		// left out, and a local source then falls back to the saved-wallpapers folder.
		if (prefs.contains(KEY_DIRECTORYS)) {
			try {
				final JSONArray array = new JSONArray(prefs.getString(KEY_DIRECTORYS, "[]"));
				final String[] directorys = new String[array.length()];
				for (int i = 0; i < directorys.length; i++) {
					directorys[i] = array.getString(i);
				}
				bundle.putStringArray(KEY_DIRECTORYS, directorys);
			} catch (JSONException e) {
				Log.w(TAG, "Stored directories unreadable: %s", e);
			}
		}
		if (prefs.contains(KEY_PACKAGE)) bundle.putString(KEY_PACKAGE, prefs.getString(KEY_PACKAGE, null));
		if (prefs.contains(KEY_CLASS)) bundle.putString(KEY_CLASS, prefs.getString(KEY_CLASS, null));
		return bundle;
	}

	/**
	 * Stores the source and those of its extras that loadFromPreferences reads, in place of the
	 * ones stored before.
	 */
	protected static void saveToPreferences(Context context, String source, Bundle extras) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Clearing first drops the extras of the previous source, for example the folders of a
		// local source when a category is chosen.
		editor.clear();
		editor.putString(KEY_SOURCE, source != null ? source : "");
		if (extras != null) {
			// The category is stored whenever its key is present; the other extras are stored only
			// when they are not null.
			if (extras.containsKey(KEY_CATEGORY)) editor.putInt(KEY_CATEGORY, extras.getInt(KEY_CATEGORY, 0));
			final String categoryName = extras.getString(KEY_CATEGORY_NAME);
			if (categoryName != null) editor.putString(KEY_CATEGORY_NAME, categoryName);
			final String[] directorys = extras.getStringArray(KEY_DIRECTORYS);
			if (directorys != null) {
				final JSONArray array = new JSONArray();
				for (String directory : directorys) {
					array.put(directory);
				}
				editor.putString(KEY_DIRECTORYS, array.toString());
			}
			final String packageName = extras.getString(KEY_PACKAGE);
			if (packageName != null) editor.putString(KEY_PACKAGE, packageName);
			final String className = extras.getString(KEY_CLASS);
			if (className != null) editor.putString(KEY_CLASS, className);
		}
		// commit writes before returning, so a failed write throws rather than leaving the old
		// source in place without notice.
		if (!editor.commit()) throw new IllegalStateException("Failed to store the wallpaper source.");
	}

	/**
	 * Returns the wallpaper set of the given source, or null when it can't be had (an unknown
	 * source, or a plug-in that is not installed).
	 */
	public static WallpaperSet createWallpaperSet(Context context, Bundle source) {
		// The Bundle must not be null. An empty source, which loadFromPreferences gives when
		// nothing is stored, is treated like default, random and category, with category 0 when
		// none is stored.
		final String name = source.getString(KEY_SOURCE);
		if (TextUtils.isEmpty(name) || SOURCE_DEFAULT.equals(name) || SOURCE_RANDOM.equals(name) || SOURCE_CATEGORY.equals(name)) {
			return new CategoryWallpaperSet(context, source.getInt(KEY_CATEGORY, 0));
		} else if (SOURCE_LOCAL.equals(name)) {
			String[] directorys = source.getStringArray(KEY_DIRECTORYS);
			if (directorys == null || directorys.length == 0) {
				// No folder picked: the saved wallpapers folder.
				directorys = new String[] { CacheManager.getInstance().getSavedWallpaperDirectory().toString() };
			}
			return new DirectoryWallpaperSet(context, directorys);
		} else if (SOURCE_EXTERNAL.equals(name)) {
			// The class name may be null; any plug-in of the package is then taken.
			return findWallpaperSetPlugIn(context, source.getString(KEY_PACKAGE), source.getString(KEY_CLASS));
		}
		Log.w(TAG, "Unknown wallpaper source %s.", name);
		return null;
	}

	/**
	 * Returns the installed wallpaper set plug-in of the package (and class, when given),
	 * initialized with the context, or null.
	 */
	static AbstractWallpaperSetPlugIn findWallpaperSetPlugIn(Context context, String packageName, String className) {
		if (TextUtils.isEmpty(packageName)) return null;
		for (PlugInProxy proxy : PlugInManager.getInstance().getPlugIns(PlugInManager.PLUG_IN_WALLPAPER_SET)) {
			// The first proxy of the package (and of the class, when given) whose plug-in is a
			// wallpaper set wins. Proxies whose plug-in is of another kind are skipped, and the
			// search goes on.
			if (!packageName.equals(proxy.getPackageName())) continue;
			if (!TextUtils.isEmpty(className) && !className.equals(proxy.getClassName())) continue;
			final PlugIn plugIn = proxy.getPlugIn();
			if (plugIn instanceof AbstractWallpaperSetPlugIn) {
				final AbstractWallpaperSetPlugIn wallpaperSet = (AbstractWallpaperSetPlugIn) plugIn;
				// Initialized on every lookup, since each change builds its set anew.
				wallpaperSet.initialize(context);
				return wallpaperSet;
			}
		}
		Log.w(TAG, "Wallpaper set plug-in %s is not installed.", packageName);
		return null;
	}

	/**
	 * Performs one change synchronously: takes the next wallpaper from the active source and sets
	 * it as the wallpaper. Runs on the caller's thread, which must not be the main thread when the
	 * source reads the network.
	 * @return True, if a new wallpaper was set.
	 */
	public static boolean changeWallpaper(Context context) {
		// Concurrent starts queue here, so two changes never set bitmaps at once; the lock is held
		// through the source's read and setBitmap.
		synchronized (sChangeLock) {
			try {
				final WallpaperSet wallpaperSet = createWallpaperSet(context, loadFromPreferences(context));
				if (wallpaperSet == null) return false;
				final Bitmap bitmap = wallpaperSet.getNextWallpaper();
				if (bitmap == null) {
					Log.w(TAG, "The wallpaper source gave no wallpaper.");
					return false;
				}
				WallpaperManager.getInstance(context).setBitmap(bitmap);
				Log.i(TAG, "Wallpaper changed.");
				return true;
			} catch (Throwable e) {
				Log.e(TAG, "Failed to change the wallpaper: " + e);
				return false;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Context context = getApplicationContext();
		// Each start gets its own thread, but the changes still run one at a time through the
		// lock.
		final Thread worker = new Thread("WallpaperSwitching") {
			@Override
			public void run() {
				final boolean changed = changeWallpaper(context);
				onWallpaperChanged(changed);
				// stopSelf(startId) stops the service only if no later start has arrived, so a
				// change still pending for a later start keeps the service alive.
				stopSelf(startId);
			}
		};
		sWorker = worker;
		worker.start();
		// Not sticky: after the process is killed, the service is not restarted until a new start
		// arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Waits until the change of the latest start is done.
	 * @return True, if no change is running any more.
	 */
	public static boolean awaitChange(long timeoutMillis) throws InterruptedException {
		final Thread worker = sWorker;
		if (worker != null) {
			// Only the latest start's thread is awaited, and a timeout of 0 waits without limit,
			// as Thread.join does. The result is also true when no start has happened in this
			// process.
			worker.join(timeoutMillis);
			return !worker.isAlive();
		}
		return true;
	}

	/**
	 * Called on the worker thread after each change started by onStartCommand.
	 */
	protected void onWallpaperChanged(boolean changed) {
	}
}
