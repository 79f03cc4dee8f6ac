/*
 * Persists three recommendation values in the app's default SharedPreferences: a first-run flag
 * and a recommend flag that read true until set false, and a launch counter that reads 0 until
 * first written. Each write uses commit(), so the value is stored before the method returns.
 */
package com.velrelor.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EasyBatteryRecommendConfig {

	static final String IS_FIRST_RUN_APP = "is_first_run_app";

	static final String APP_RUN_TIME = "app_run_times";

	static final String IS_NEED_RECOMMEND = "is_recommend";

	SharedPreferences mSharedPreferences;

	public EasyBatteryRecommendConfig(Context context) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isFirstTimRunAPP() {
		return mSharedPreferences.getBoolean(IS_FIRST_RUN_APP, true);
	}

	public void changeIsFirstTimeRunAppState() {
		mSharedPreferences.edit().putBoolean(IS_FIRST_RUN_APP, false).commit();
	}

	public int getAppRunTimes() {
		return mSharedPreferences.getInt(APP_RUN_TIME, 0);
	}

	public void increaseAppRunTimes() {
		// Reads the stored count and writes it back plus one, so 2 becomes 3.
		mSharedPreferences.edit().putInt(APP_RUN_TIME, getAppRunTimes() + 1).commit();
	}

	public boolean isNeedRecommend() {
		return mSharedPreferences.getBoolean(IS_NEED_RECOMMEND, true);
	}

	public void changeNeedRecommendState() {
		mSharedPreferences.edit().putBoolean(IS_NEED_RECOMMEND, false).commit();
	}

}
