/*
 * Has no layout: it passes its own package name to openMarket and finishes at once, so the user
 * goes straight to the store page.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opens this program's page in the store, where it can be rated, and finishes.
 */
public class RatingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PattayaApplication.openMarket(this, getPackageName());
		finish();
	}
}
