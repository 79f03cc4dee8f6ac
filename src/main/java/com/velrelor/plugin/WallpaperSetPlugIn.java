/*
 * Wallpaper-set plug-in that serves wallpapers from a directory whose path is kept in shared
 * preferences. initialize must run first: it opens the preferences that every directory lookup
 * reads. getConfigurationIntent opens a directory browser on the saved folder, saveConfiguration
 * stores the path handed back, and getNextWallpaper rebuilds a DirectoryWallpaperSet from that
 * path before asking it for a bitmap. cleanUp deletes the saved path.
 */
package com.velrelor.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.velrelor.data.DirectoryWallpaperSet;
import com.velrelor.data.WallpaperItem;
import com.velrelor.wallpapers.hd.DirectoryBrowser;
import com.velrelor.wallpapers.hd.R;

import java.io.File;

public class WallpaperSetPlugIn extends AbstractWallpaperSetPlugIn {

	public static final String PLUGIN_NAME = "Wallpapers in SD card";
	private static final long serialVersionUID = 7028764255263853635L;
	private static final String PREF_KEY_DIRECTORY = "directory";
	/**
	 * Null until initialize runs; getSavedDirectory dereferences it.
	 */
	private SharedPreferences mPrefs;
	private DirectoryWallpaperSet mWallpaperSet;

	public WallpaperSetPlugIn(Context context) {
		super(context);
	}

	@Override
	public String getPlugInName() {
		return PLUGIN_NAME;
	}

	public void initialize(Context context) {
		super.initialize(context);
		// Uses the "<package>_preferences" file, the same name as the package's default shared
		// preferences, so cleanUp removes only the directory key from that file.
		mPrefs = context.getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		ensureDirectoryWallpaperSet();
	}

	public Bitmap getNextWallpaper() {
		// Rebuilding on each call picks up a newly saved directory; if the saved path no longer
		// exists, the previously built set is kept and still used.
		ensureDirectoryWallpaperSet();
		return mWallpaperSet != null ?
				mWallpaperSet.getNextWallpaper() :
				null;
	}

	public Intent getPreferencesIntent() {
		return null;
	}

	public Drawable getPlugInLargeIcon() {
		return null;
	}

	private File getSavedDirectory() {
		// An empty or unset value, a path that does not exist, or one naming a file rather than a
		// folder all yield null.
		final String savedDirectory = mPrefs.getString(PREF_KEY_DIRECTORY, null);
		if(!TextUtils.isEmpty(savedDirectory)) {
			File dir = new File(savedDirectory);
			if(dir.exists() && dir.isDirectory()) {
				return dir;
			}
		}
		return null;
	}

	private void ensureDirectoryWallpaperSet() {
		File dir = getSavedDirectory();
		if(dir != null) {
			// The set is only replaced when a valid directory is found; it is never cleared.
			mWallpaperSet = new DirectoryWallpaperSet(this, dir.toString());
		}
	}

	/**
	 * Returns the Activity Intent to open for configuring the wallpaper set.
	 * @return Intent The Activity Intent to open for configuring the
	 * wallpaper set.
	 */
	public Intent getConfigurationIntent() {
		ensureDirectoryWallpaperSet();
		Intent intent = new Intent(this, DirectoryBrowser.class);
		File dir = getSavedDirectory();
		if(dir != null) {
			// Without a valid saved directory the browser is started with no data.
			intent.setData(Uri.fromFile(dir));
		}
		return intent;
	}

	public void saveConfiguration(Intent intent) {
		if(intent == null) {
			return;
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		// Only the path part of the returned URI is kept; a file URI for /sdcard/walls stores
		// "/sdcard/walls".
		editor.putString(PREF_KEY_DIRECTORY, intent.getData().getPath());
		editor.commit();
	}

	public String getConfigurationDescription() {
		File dir = getSavedDirectory();
		return dir != null ?
				getString(R.string.selected_directory, dir.toString()) :
				getString(R.string.not_configured);
	}

	public void cleanUp(Context context) {
		// Removes just the directory key; the guard covers cleanUp being called before initialize.
		if(mPrefs != null) {
			mPrefs.edit().remove(PREF_KEY_DIRECTORY).commit();
		}
	}

@Override
public WallpaperItem getNextWallpaperWidgetItem() {
	return null;
}

}
