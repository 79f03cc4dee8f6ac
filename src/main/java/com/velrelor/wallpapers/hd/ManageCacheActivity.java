/*
 * A preference screen that deletes cached data. A tap on a list row is mapped by its preference
 * key to one of five cleaning jobs. Each job is a CleanTask: a blocking, non-cancelable progress
 * dialog shows while the deletion runs on a background thread, then the dialog closes and the
 * tapped preference is disabled so it cannot run again on this screen. Every tap that lands on a
 * valid row also sends a tracking event named after the key.
 */
package com.velrelor.wallpapers.hd;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import com.velrelor.services.CacheManager;
import com.velrelor.wallpapers.cache.ParcelableCacheManager;
import com.velrelor.wallpapers.texture.UriTexture;

import java.io.File;

public class ManageCacheActivity extends PreferenceActivity implements
		View.OnClickListener {

	private static final String KEY_CLEAN_THUMBNAILS = "clean_thumbnails"; //$NON-NLS-1$

	private static final String KEY_CLEAN_WALLAPAPERS = "clean_wallapapers"; //$NON-NLS-1$

	private static final String KEY_CLEAN_ICON = "clean_icons"; //$NON-NLS-1$

	private static final String KEY_CLEAN_ALL = "clean_all"; //$NON-NLS-1$

	private static final String KEY_CLEAN_CACHE_LIST = "clean_list"; //$NON-NLS-1$

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.manage_cache);

		setupViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setupViews() {
		// Transparent cache color hint so the list background shows through
		// while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
	}

	@Override
	public void onClick(View view) {
		ListView listView = getListView();
		// getPositionForView returns INVALID_POSITION when the view is not inside a list row, so
		// such taps are ignored and no tracking event is sent.
		int position = listView.getPositionForView(view);
		if (ListView.INVALID_POSITION != position) {
			Preference preference = (Preference) listView
					.getItemAtPosition(position);
			String key = preference.getKey();
			if (KEY_CLEAN_THUMBNAILS.equals(key)) {
				cleanThumbnails(preference);
			} else if (KEY_CLEAN_WALLAPAPERS.equals(key)) {
				cleanWallpaperCache(preference);
			} else if (KEY_CLEAN_ICON.equals(key)) {
				cleanIconsCache(preference);
			} else if (KEY_CLEAN_ALL.equals(key)) {
				cleanAllCache(preference);
			} else if (KEY_CLEAN_CACHE_LIST.equals(key)) {
				cleanCacheList(preference);
			}
			// Sent for any valid row, including one whose key matches none of the branches above.
			PattayaApplication.getTracker().trackEvent("Cache", key, //$NON-NLS-1$
					null, 0);
		}
	}

	/**
	 * Subclasses supply only doInBackground. The dialog is created in onPreExecute and dismissed
	 * in onPostExecute, both on the UI thread, so it is set before it is dismissed.
	 */
	private abstract static class CleanTask extends AsyncTask<Void, Void, Void> {

		private final Context mContext;

		private final Preference mPreference;

		private final int mWaitMsgResId;

		private ProgressDialog mDialog;

		CleanTask(final Context context, final Preference preference,
				final int waitMsgResId) {
			mContext = context;
			mPreference = preference;
			mWaitMsgResId = waitMsgResId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Indeterminate and not cancelable, which blocks further taps until the task finishes.
			mDialog = ProgressDialog.show(mContext, null,
					mContext.getText(mWaitMsgResId), true, false);
		}

		@Override
		protected void onPostExecute(Void result) {
			mDialog.dismiss();
			mPreference.setEnabled(false);
			super.onPostExecute(result);
		}

	}

	private void cleanThumbnails(Preference preference) {
		CleanTask cleanThumbnailTask = new CleanTask(this, preference,
				R.string.clean_thumbnails_message) {

			@Override
			protected Void doInBackground(Void... params) {
				CacheManager manager = CacheManager.getInstance();

				File thumbnailCacheDirectory = manager
						.getThumbnailCacheDirectory();
				CacheManager.cleanDir(thumbnailCacheDirectory);
				// Clears the in-memory thumbnail cache as well as the files, so stale textures are
				// not shown after the files are gone.
				UriTexture.clearThumbnailCache();

				return null;
			}
		};
		cleanThumbnailTask.execute();
	}

	private void cleanWallpaperCache(Preference preference) {
		CleanTask cleanWallpaperTask = new CleanTask(this, preference,
				R.string.clean_wallpapers_message) {

			@Override
			protected Void doInBackground(Void... params) {
				CacheManager manager = CacheManager.getInstance();

				File wallpaperCacheDirectory = manager
						.getWallpaperCacheDirectory();
				CacheManager.cleanDir(wallpaperCacheDirectory);
				UriTexture.clearWallpaperCache();

				return null;
			}
		};
		cleanWallpaperTask.execute();
	}

	private void cleanIconsCache(Preference preference) {
		CleanTask cleanIconTask = new CleanTask(this, preference,
				R.string.clean_icon_message) {

			@Override
			protected Void doInBackground(Void... params) {
				CacheManager manager = CacheManager.getInstance();

				// Both icon folders live under the temp directory; other cached images there are
				// left alone.
				File categoryIconCacheDirectory = new File(
						manager.getVelrelorTempDir(), "images/category_icons"); //$NON-NLS-1$
				CacheManager.cleanDir(categoryIconCacheDirectory);

				File addonIconCacheDirectory = new File(
						manager.getVelrelorTempDir(), "images/addon_icons"); //$NON-NLS-1$
				CacheManager.cleanDir(addonIconCacheDirectory);

				return null;
			}
		};
		cleanIconTask.execute();
	}

	private void cleanAllCache(Preference preference) {
		CleanTask cleanAllTask = new CleanTask(this, preference,
				R.string.clean_all_message) {

			@Override
			protected Void doInBackground(Void... params) {
				CacheManager manager = CacheManager.getInstance();

				manager.clearAllVelrelorCache();
				ParcelableCacheManager.cleanCache();
				// Recreating the directories has to follow clearAllVelrelorCache; done first, the
				// clear would remove them again.
				manager.ensureDirs();

				return null;
			}
		};
		cleanAllTask.execute();
	}

	private void cleanCacheList(Preference preference) {
		// Uses the same wait message as clean-all, but only runs ParcelableCacheManager.cleanCache
		// and leaves the file caches alone.
		CleanTask cleanListTask = new CleanTask(this, preference,
				R.string.clean_all_message) {

			@Override
			protected Void doInBackground(Void... params) {
				ParcelableCacheManager.cleanCache();
				return null;
			}
		};
		cleanListTask.execute();
	}
}
