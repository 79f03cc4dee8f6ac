/*
 * Puts one file in each cache folder, opens the cache screen with the intent the settings screen
 * sends from its manage_cache row, then presses each row's Clear button in turn. After every press
 * it checks that the row's folders lost their file while the next row's folder still holds its
 * own, so each button is shown to clear only its share. clear lays out the preference ListView by
 * hand to get row views, finds the Button inside the matching row, checks the wait dialog's
 * message, and waits until the preference turns disabled, by which time the dialog must be closed.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.velrelor.services.CacheManager;
import com.velrelor.wallpapers.cache.ParcelableCacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

/** The cache screen (ManageCacheActivity): each row's Clear button empties its own folder. */
public class ManageCacheActivityTest extends AppTestCase {

	@Test
	public void eachRowClearsItsFolderBehindAWaitDialog() throws IOException {
		CacheManager cache = CacheManager.getInstance();
		File thumbnail = fill(cache.getThumbnailCacheDirectory());
		File wallpaper = fill(cache.getWallpaperCacheDirectory());
		// Category and add-on icons sit in two folders under the temp dir, and the icons row
		// clears both.
		File categoryIcon = fill(new File(cache.getVelrelorTempDir(), "images/category_icons"));
		File addOnIcon = fill(new File(cache.getVelrelorTempDir(), "images/addon_icons"));
		// The list cache lives directly under external storage, outside the temp dir.
		File list = fill(new File(Environment.getExternalStorageDirectory(), ParcelableCacheManager.LOCAL_CACHE));
		// A file in the temp dir itself, which only clean_all removes.
		File download = fill(cache.getVelrelorTempDir());
		File saved = fill(cache.getSavedWallpaperDirectory());
		ManageCacheActivity activity = Robolectric.buildActivity(ManageCacheActivity.class,
				SettingsActivityTest.openedFromSettings("manage_cache")).setup().get();

		clear(activity, "clean_thumbnails", R.string.clean_thumbnails_message);
		assertGone(thumbnail);
		assertTrue(wallpaper.exists());
		clear(activity, "clean_wallapapers", R.string.clean_wallpapers_message);
		assertGone(wallpaper);
		assertTrue(categoryIcon.exists());
		clear(activity, "clean_icons", R.string.clean_icon_message);
		assertGone(categoryIcon);
		assertGone(addOnIcon);
		assertTrue(list.exists());
		// The list row shows the same wait message as clean_all.
		clear(activity, "clean_list", R.string.clean_all_message);
		assertGone(list);
		assertTrue(download.exists());
		// clean_all goes last because it empties the temp dir, which holds several of the earlier
		// folders.
		clear(activity, "clean_all", R.string.clean_all_message);
		assertGone(download);
		// After clearing all, the thumbnail folder is still a directory.
		assertTrue(cache.getThumbnailCacheDirectory().isDirectory());
		// Saved wallpapers are left untouched by clean_all.
		assertTrue(saved.exists());
	}

	/** Clicks the row's Clear button and waits for the task behind the wait dialog. */
	private static void clear(ManageCacheActivity activity, String key, int waitMessage) {
		Preference preference = activity.findPreference(key);
		assertTrue(preference.isEnabled());
		ListView listView = activity.getListView();
		// Robolectric does no layout by itself, so the list is measured and laid out at 480x1600
		// to create its row views; a row below that height would not be found and the assertion
		// below fails.
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 1600);
		View row = null;
		// Child i shows adapter position first visible + i; the preference is matched by identity,
		// and a later match would replace an earlier one.
		for (int i = 0; i < listView.getChildCount(); i++) {
			if (listView.getItemAtPosition(listView.getFirstVisiblePosition() + i) == preference) {
				row = listView.getChildAt(i);
			}
		}
		assertNotNull(key + " not shown", row);
		Button button = findButton(row);
		assertTrue(button.isEnabled());
		button.performClick();

		// The click must have opened a ProgressDialog carrying the row's wait message.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getText(waitMessage).toString(),
				shadowOf((ProgressDialog) dialog).getMessage().toString());
		// The preference turning disabled marks the clearing task as done, and the dialog must be
		// closed by then.
		waitFor(() -> !preference.isEnabled());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Depth-first search that returns the first Button under the view, or null when there is none.
	 */
	private static Button findButton(View view) {
		if (view instanceof Button) return (Button) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Button button = findButton(group.getChildAt(i));
				if (button != null) return button;
			}
		}
		return null;
	}

	/**
	 * Creates the folder if it is missing and an empty cached.bin inside it; createNewFile fails
	 * the assertion when the file already exists, so each folder may be filled only once.
	 */
	private static File fill(File dir) throws IOException {
		assertTrue(dir.isDirectory() || dir.mkdirs());
		File file = new File(dir, "cached.bin");
		assertTrue(file.createNewFile());
		return file;
	}

	private static void assertGone(File file) {
		assertFalse(file + " still there", file.exists());
	}
}
