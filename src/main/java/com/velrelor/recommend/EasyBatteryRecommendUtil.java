/*
 * Decides at each launch whether to post the recommendation notification, based on the stored
 * launch state.
 */
package com.velrelor.recommend;

import android.content.Context;

public class EasyBatteryRecommendUtil {

	private static final int APP_LAUNCH_RECOMMEND_TIMES = 3;

	EasyBatteryRecommendConfig mBatteryRecommendConfig;

	private static EasyBatteryRecommendUtil mBatteryRecommendUtil;

	private Context mContext;

	private EasyBatteryRecommendUtil(Context context) {
		mContext = context;
		mBatteryRecommendConfig = new EasyBatteryRecommendConfig(mContext);
	}

	/**
	 * Creates one shared instance on the first call; Context arguments on later calls are ignored.
	 */
	public static EasyBatteryRecommendUtil getInstatnce(Context context) {
		if (mBatteryRecommendUtil == null) {
			mBatteryRecommendUtil = new EasyBatteryRecommendUtil(context);
		}
		return mBatteryRecommendUtil;
	}

	public void recommendEasyBattery() {
		// The count rises before the checks, so the first call stores 1 and notifies through the
		// first-run branch; later calls notify only when the count is exactly 3 and the recommend
		// flag is still set.
		mBatteryRecommendConfig.increaseAppRunTimes();
		if (mBatteryRecommendConfig.isFirstTimRunAPP()) {
			mBatteryRecommendConfig.changeIsFirstTimeRunAppState();
			NotifycationHelper.showDailyWallpaperNotifycation(mContext);
		} else {
			if (mBatteryRecommendConfig.isNeedRecommend() && mBatteryRecommendConfig.getAppRunTimes() == APP_LAUNCH_RECOMMEND_TIMES) {
				NotifycationHelper.showDailyWallpaperNotifycation(mContext);
			}
		}
	}
}
