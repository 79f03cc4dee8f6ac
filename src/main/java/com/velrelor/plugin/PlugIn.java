package com.velrelor.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * A plug-in of the application. The host only deals with plug-ins through
 * a {@link PlugInProxy}.
 * @see PlugInProxy
 * @see AbstractPlugIn
 */
public interface PlugIn {
	/**
	 * @return String The name of the plug-in shown to the user.
	 */
	String getPlugInName();
	
	/**
	 * @return String A short description of the plug-in, or null.
	 */
	String getPlugInDescription();
	
	/**
	 * @return String The version name of the plug-in.
	 */
	String getPlugInVersion();
	
	/**
	 * @return int The version code of the plug-in, compared with the one
	 * offered by the market.
	 */
	int getPlugInVersionCode();
	
	/**
	 * @return Intent The Activity Intent of the plug-in's settings, or null
	 * when it has none.
	 */
	Intent getPreferencesIntent();
	
	/**
	 * @return Drawable The icon of the plug-in, or null.
	 */
	Drawable getPlugInIcon();
	
	/**
	 * @return Drawable The large icon of the plug-in (home screen), or null.
	 */
	Drawable getPlugInLargeIcon();
	
	/**
	 * Called once after the plug-in has been installed, on a worker thread.
	 * @param context Context The host's Context.
	 */
	void setUp(Context context);
	
	/**
	 * Called once after the plug-in has been uninstalled, on a worker thread.
	 * @param context Context The host's Context.
	 */
	void cleanUp(Context context);
}
