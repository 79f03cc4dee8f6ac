/*
 * Fills the SDKPlatform.SERVER_URL_TOPAPP format with the package name, the item id and the theme,
 * in that order. It opens the resulting URL in a browser, then clears the mark and finishes
 * without showing a layout.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.service.promotion.SDKPlatform;
import com.velrelor.util.Log;

/**
 * Opens the page of top apps for this program in the browser, clears the "new" mark of its
 * shortcut (PattayaApplication.isShowTopAppNewMarkIcon) and finishes.
 */
public class TopAppActivity extends Activity {

	private static final String TAG = TopAppActivity.class.getSimpleName();

	/** The item asked for: 0, the list of top apps itself. */
	private static final int TOP_APP_ITEM_ID = 0;

	private static final String TOP_APP_THEME = "default"; //$NON-NLS-1$

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = String.format(SDKPlatform.SERVER_URL_TOPAPP, getPackageName(),
				TOP_APP_ITEM_ID, TOP_APP_THEME);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// Without a browser the failure is only logged; the mark is still cleared below.
			Log.w(TAG, "No browser for %s", url);
		}
		// Runs whether or not the browser opened, and needs PattayaApplication.onCreate to have
		// set sInstance.
		PattayaApplication.sInstance.setShowTopAppNewMarkIcon(false);
		finish();
	}
}
