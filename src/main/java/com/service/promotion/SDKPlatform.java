/*
 * Holds fixed service addresses, an assets file name and a process-wide publish flag that starts
 * true; callers read and overwrite the flag through the static accessors, with no synchronization.
 */
package com.service.promotion;

import android.text.TextUtils;

public class SDKPlatform {
	public static final String SERVERURL = "http://www.promo-services.example/services";
	/**
	 * Filled with String.format, taking a string, an integer and a string in that order; a
	 * non-integral value for %d makes formatting throw.
	 */
	public static final String SERVER_URL_TOPAPP = "http://www.promo-services.example/topapp.aspx?currentpn=%s&itemid=%d&theme=%s";
	
	public static final String DOLPHIN_URL_TOPAPP =
			"http://www.browser-apps.example/apps/aphone.htm";

	private static boolean sPublish = true;			//是否是正式版本
	
	
	public  static String ASSETS_FILE_NAME_TEST_JSON = "test_json";
	
	public static final String DEFAULT_ASSETS_SKIP_BUTTON_NAME = "default_splash_window_skip_btn_bg.png";
	
	/**
	 * 本地发布状态
	 */
	public static boolean getPublishState(){
		return	sPublish;
	}
	
	/**
	 * 本地发布状态
	 */
	public static void setPublishState(boolean isPublish){
		sPublish = isPublish;
		TextUtils.isEmpty("");
	}

}
