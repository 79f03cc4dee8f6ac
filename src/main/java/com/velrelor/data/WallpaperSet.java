package com.velrelor.data;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A source of wallpapers, asked for one wallpaper at a time (the automatic wallpaper change takes
 * the next one from the active set).
 */
public interface WallpaperSet extends Serializable {

	/**
	 * Returns the next wallpaper of this set, or null when none can be had.
	 */
	Bitmap getNextWallpaper();

	/**
	 * Returns the item of the next wallpaper, or null when the set has no items.
	 */
	WallpaperItem getNextWallpaperWidgetItem();
}
