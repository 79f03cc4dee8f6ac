/*
 * Serves as the target of the recommendation notification. It clears the recommend flag, opens the
 * store listing through a market URI, and finishes at once without showing a layout.
 */
package com.velrelor.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velrelor.wallpapers.hd.R;

public class EasyBatteryRemmendActivity extends Activity {
	public final static String ACTION_EASY_BATTERY_RECOMMEND = "com.easy.battery.recommend";

	public static final String RECOMMEND_URL = "market://details?id=com.easy.battery.saver&referrer=utm_source%3DVideoPlayer%26utm_medium%3Dinapp%26utm_campaign%3Dpromotion";
	private static final String EASY_BATTERY_PACKAGENAME = "com.easy.battery.saver";
	EasyBatteryRecommendConfig mBatteryRecommendConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBatteryRecommendConfig = new EasyBatteryRecommendConfig(this);
		// The flag is cleared before the store is opened, so the third-launch notification in
		// EasyBatteryRecommendUtil stays off even if opening the store fails.
		mBatteryRecommendConfig.changeNeedRecommendState();
		doRating(this);
	    finish();
	}

	/**
	 * Builds the store URI from the given package name instead of the fixed RECOMMEND_URL;
	 * otherwise it works like the one-argument overload.
	 */
	private void doRating(final Context context, final String packagename) {
		final Uri marketUri = Uri.parse("market://details?id=" + packagename);
		final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		// The browsable category limits the match to activities that accept links opened from a
		// browser.
		rateAppIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		try {
			context.startActivity(rateAppIntent);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.market_not_installed), Toast.LENGTH_SHORT).show();
		}
	}

	private void doRating(final Context context) {
		final Uri marketUri = Uri.parse(RECOMMEND_URL);
		final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		rateAppIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		try {
			context.startActivity(rateAppIntent);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.market_not_installed), Toast.LENGTH_SHORT).show();
		}
	}
}
