package com.velrelor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrelor.services.VelrelorService;

import java.util.ArrayList;
import java.util.Random;

/**
 * Wallpaper set over the wallpapers the web service lists for one category (0: all categories).
 * In turn, the wallpapers are taken one by one in the service's order, starting over after the
 * last; the position is kept in the preferences. At random, one of the first page is taken.
 */
public class CategoryWallpaperSet extends AbstractVelrelorWallpaperSet {

	private static final long serialVersionUID = -3019822865101470386L;

	private static final String KEY_PREFIX = "category:";

	/**
	 * Sort order the wallpapers of the category are taken in.
	 */
	public static final String OPTIONS_IN_TURN = "popular";

	/**
	 * Number of wallpapers a random pick chooses from.
	 */
	private static final int RANDOM_PAGE_SIZE = 30;

	private static final Random RANDOM = new Random();

	private final transient Context mContext;

	private final int mCategory;

	private final boolean mRandom;

	/**
	 * @param category The category id; 0 for all categories.
	 * @param random True to pick at random, false to take the wallpapers in turn.
	 */
	public CategoryWallpaperSet(Context context, int category, boolean random) {
		super(context);
		mContext = context;
		mCategory = category;
		mRandom = random;
	}

	public int getCategory() {
		return mCategory;
	}

	@Override
	protected WallpaperItem getNextWallpaperItem() {
		final VelrelorService service = VelrelorService.getInstance();
		if (mRandom) {
			final ArrayList<WallpaperItem> items = service.retrieveWallpapers(OPTIONS_IN_TURN, mCategory, 1, RANDOM_PAGE_SIZE);
			if (items == null || items.isEmpty()) return null;
			return items.get(RANDOM.nextInt(items.size()));
		}

		final SharedPreferences prefs = mContext.getSharedPreferences(DirectoryWallpaperSet.PREFS_NAME, Context.MODE_PRIVATE);
		final String key = KEY_PREFIX + mCategory;
		int position = prefs.getInt(key, 0) + 1;
		// Indexes are 1-based and inclusive: one wallpaper per request.
		ArrayList<WallpaperItem> items = service.retrieveWallpapers(OPTIONS_IN_TURN, mCategory, position, position);
		if (items != null && items.isEmpty() && position > 1) {
			// Past the last wallpaper of the category: start over.
			position = 1;
			items = service.retrieveWallpapers(OPTIONS_IN_TURN, mCategory, position, position);
		}
		// Null means the service could not be reached; the position stays.
		if (items == null || items.isEmpty()) return null;
		prefs.edit().putInt(key, position).commit();
		return items.get(0);
	}
}
