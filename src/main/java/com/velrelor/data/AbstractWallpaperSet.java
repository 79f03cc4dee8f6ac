/*
 * Shared base of the WallpaperSet implementations; it adds no state or behaviour of its own.
 */
package com.velrelor.data;

/**
 * Base class of the wallpaper sets of the application.
 */
public abstract class AbstractWallpaperSet implements WallpaperSet {

	private static final long serialVersionUID = -4129877204391870512L;

	protected AbstractWallpaperSet() {
	}
}
