/*
 * Has no layout: onCreate starts AllPlugInsActivity and finishes at once, so this activity never
 * shows, and Back from the add-on list goes to whatever was below it.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrelor.plugin.AllPlugInsActivity;

/**
 * Ads go away with the licence add-on: this opens the list of all add-ons, from which it is got
 * in the store, and finishes. It grants nothing itself; only an installed licence plug-in does
 * (see PattayaApplication.isLicensed).
 */
public class RemoveAdsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, AllPlugInsActivity.class));
		finish();
	}
}
