/*
 * Each pick fetches page 1 of the category's popular wallpapers, at most 30 of them, and returns
 * one at random. Consecutive picks can therefore repeat.
 */
package com.velrelor.data;

import android.content.Context;

import com.velrelor.services.VelrelorService;

import java.util.ArrayList;
import java.util.Random;

/**
 * Wallpaper set over the wallpapers the web service lists for one category (0: all categories):
 * each wallpaper is picked at random from the category's first page.
 */
public class CategoryWallpaperSet extends AbstractVelrelorWallpaperSet {

	private static final long serialVersionUID = -3019822865101470386L;

	/**
	 * Sort order of the page a random pick chooses from.
	 */
	private static final String OPTIONS = "popular";

	/**
	 * Number of wallpapers a random pick chooses from.
	 */
	private static final int RANDOM_PAGE_SIZE = 30;

	private static final Random RANDOM = new Random();

	private final int mCategory;

	/**
	 * @param category The category id; 0 for all categories.
	 */
	public CategoryWallpaperSet(Context context, int category) {
		super(context);
		mCategory = category;
	}

	@Override
	protected WallpaperItem getNextWallpaperItem() {
		// The page is fetched again on every call; nothing is cached between picks.
		final ArrayList<WallpaperItem> items = VelrelorService.getInstance().retrieveWallpapers(OPTIONS, mCategory, 1, RANDOM_PAGE_SIZE);
		// A failed or empty fetch yields null rather than an exception, so callers must treat null
		// as no wallpaper this time.
		if (items == null || items.isEmpty()) return null;
		// nextInt(size) gives 0 to size-1, so with 30 items each has a 1 in 30 chance.
		return items.get(RANDOM.nextInt(items.size()));
	}
}
