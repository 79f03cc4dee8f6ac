/*
 * Holds one set's items in a list guarded by its own lock, and mirrors the count into
 * mNumItemsLoaded on every add or remove. Only this package adds or removes items, and MediaFeed
 * keeps the package-private load fields. Titles are built from the name and the larger of the
 * loaded and expected counts.
 */
package com.velrelor.wallpapers.struct;

import com.velrelor.wallpapers.datasource.DataSource;

import java.util.ArrayList;

/**
 * A set of items (a wallpaper feed, an online album or a saved folder) as the feed holds it.
 * Items are added by the feed's loader thread and read on the main thread, so changes to the
 * item list are made under its lock.
 */
public final class MediaSet {
	/** Titles longer than this are cut when a truncated title is asked for. */
	private static final int MAX_TITLE_LENGTH = 24;

	public long mId;
	/** The online album id; -1 when the set is not an online album. */
	public long mPicasaAlbumId = -1L;
	public String mName;
	public String mTitleString;
	public String mTruncTitleString;
	/**
	 * Kept equal to the list size, under the list lock, by addItem and removeItem.
	 */
	public int mNumItemsLoaded;
	public boolean mHasImages;
	public boolean mHasVideos;
	public DataSource mDataSource;

	/**
	 * A count the DataSource may report ahead of loading. Titles show it while fewer items are
	 * loaded.
	 */
	private int mNumExpectedItems;
	private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();

	/** Loader bookkeeping kept by the MediaFeed. */
	int mLoadAttempts;
	boolean mLoadComplete;

	MediaSet(long id, DataSource dataSource) {
		mId = id;
		mDataSource = dataSource;
	}

	public void setNumExpectedItems(int numExpectedItems) {
		mNumExpectedItems = numExpectedItems;
	}

	public int getNumExpectedItems() {
		return mNumExpectedItems;
	}

	/**
	 * The expected count follows the items actually held.
	 */
	public void updateNumExpectedItems() {
		mNumExpectedItems = mNumItemsLoaded;
	}

	/**
	 * Makes the title from the name, with the item count when any are expected or loaded.
	 */
	public void generateTitle(boolean truncateTitle) {
		String name = mName == null ? "" : mName;
		// Example: 3 items loaded and 50 expected give "Name (50)". When both counts are 0, the
		// count is left off.
		final int count = Math.max(mNumItemsLoaded, mNumExpectedItems);
		mTitleString = count > 0 ? name + " (" + count + ")" : name;
		// Example: a 30-character name keeps its first 23 characters plus an ellipsis, 24 in all.
		// The full title has already been built from the uncut name.
		if (truncateTitle && name.length() > MAX_TITLE_LENGTH) {
			name = name.substring(0, MAX_TITLE_LENGTH - 1) + "\u2026";
		}
		mTruncTitleString = count > 0 ? name + " (" + count + ")" : name;
	}

	/**
	 * The live list of items; read it with getNumItems for the count.
	 */
	public ArrayList<MediaItem> getItems() {
		// Returned live, not copied, so readers must hold its lock while iterating, as
		// MediaBucketList.removeItem does.
		return mItems;
	}

	public int getNumItems() {
		synchronized (mItems) {
			return mItems.size();
		}
	}

	/**
	 * Returns the item at index, or null when out of range.
	 */
	public MediaItem getItem(int index) {
		synchronized (mItems) {
			// The range check and the read happen under one lock, so the loader adding items
			// cannot make the index go stale in between.
			return (index >= 0 && index < mItems.size()) ? mItems.get(index) : null;
		}
	}

	public int indexOf(MediaItem item) {
		synchronized (mItems) {
			return mItems.indexOf(item);
		}
	}

	void addItem(MediaItem item) {
		synchronized (mItems) {
			mItems.add(item);
			mNumItemsLoaded = mItems.size();
		}
		// Removing items never clears these flags.
		if (item.getMediaType() == MediaItem.MEDIA_TYPE_VIDEO) {
			mHasVideos = true;
		} else {
			mHasImages = true;
		}
	}

	/**
	 * Returns whether the item was there. The count is updated either way.
	 */
	boolean removeItem(MediaItem item) {
		synchronized (mItems) {
			final boolean removed = mItems.remove(item);
			mNumItemsLoaded = mItems.size();
			return removed;
		}
	}

	@Override
	public String toString() {
		return mName + " [" + mId + "]";
	}
}
