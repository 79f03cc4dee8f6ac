/*
 * Lets a plug-in act as a WallpaperSet with optional configuration. Every configuration hook
 * defaults to doing nothing or returning null, so a set without settings only implements
 * getNextWallpaper and getNextWallpaperWidgetItem.
 */
package com.velrelor.plugin;

import android.content.Context;
import android.content.Intent;

import com.velrelor.data.WallpaperSet;

/**
 * Base class of the wallpaper set plug-ins (type
 * {@link PlugInManager#PLUG_IN_WALLPAPER_SET}), a source of the automatic
 * wallpaper change. A concrete plug-in needs a public (Context) constructor.
 */
public abstract class AbstractWallpaperSetPlugIn extends AbstractPlugIn implements WallpaperSet {
	private static final long serialVersionUID = -3405170393417387112L;
	
	protected AbstractWallpaperSetPlugIn(Context context) {
		super(context);
	}
	
	/**
	 * Called before the set is configured or used.
	 * @param context Context The Context that uses the set.
	 */
	public void initialize(Context context) {
	}
	
	/**
	 * @return Intent The Activity Intent to start for a result to configure
	 * the set, or null when it needs no configuration.
	 */
	public Intent getConfigurationIntent() {
		return null;
	}
	
	/**
	 * Saves the result of the configuration Activity.
	 * @param resultData Intent The result data of the configuration Activity.
	 */
	public void saveConfiguration(Intent resultData) {
	}
	
	/**
	 * @return String The summary of the configuration, or null.
	 */
	public String getConfigurationDescription() {
		return null;
	}
}
