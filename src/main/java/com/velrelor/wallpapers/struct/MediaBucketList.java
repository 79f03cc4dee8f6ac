/*
 * Holds the selection as an ordered list of buckets, at most one per set, each found by set
 * identity. A bucket whose item list is null stands for the whole set. Selecting a set therefore
 * replaces its chosen items, and removing one item from a whole-set bucket turns the bucket into a
 * list of the set's other items. Buckets whose item list empties are dropped. get hands out
 * copies, so changing the returned lists does not change the selection.
 */
package com.velrelor.wallpapers.struct;

import java.util.ArrayList;

/**
 * The grid's selection: one bucket per set, holding the selected items of that set, or no item
 * list when the whole set is selected.
 */
public final class MediaBucketList {
	private final ArrayList<MediaBucket> mBuckets = new ArrayList<MediaBucket>();

	/**
	 * The first selected item: the first item of the first bucket, or the first item of a whole
	 * selected set. Null when nothing is selected.
	 */
	public static MediaItem getFirstItemSelection(ArrayList<MediaBucket> buckets) {
		if (buckets == null) {
			return null;
		}
		// Null buckets and empty item lists are skipped, so the answer comes from the first bucket
		// that has an item.
		for (int i = 0, n = buckets.size(); i < n; ++i) {
			final MediaBucket bucket = buckets.get(i);
			if (bucket == null) {
				continue;
			}
			if (bucket.mediaItems != null) {
				if (!bucket.mediaItems.isEmpty()) {
					return bucket.mediaItems.get(0);
				}
			} else if (bucket.mediaSet != null) {
				final MediaItem item = bucket.mediaSet.getItem(0);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * A copy of the buckets, each with its own copy of the item list.
	 */
	public ArrayList<MediaBucket> get() {
		final ArrayList<MediaBucket> copy = new ArrayList<MediaBucket>(mBuckets.size());
		for (MediaBucket bucket : mBuckets) {
			copy.add(new MediaBucket(bucket.mediaSet, bucket.mediaItems == null ? null
					: new ArrayList<MediaItem>(bucket.mediaItems)));
		}
		return copy;
	}

	public boolean isEmpty() {
		return mBuckets.isEmpty();
	}

	public void clear() {
		mBuckets.clear();
	}

	/**
	 * The number of selected items, a whole set counting for all of its items.
	 */
	public int size() {
		int count = 0;
		for (MediaBucket bucket : mBuckets) {
			// A whole set counts only the items loaded so far, so the size grows while the feed is
			// still loading.
			count += bucket.mediaItems != null ? bucket.mediaItems.size()
					: bucket.mediaSet.getNumItems();
		}
		return count;
	}

	public boolean isSetSelected(MediaSet set) {
		final MediaBucket bucket = find(set);
		return bucket != null && bucket.mediaItems == null;
	}

	public boolean isItemSelected(MediaItem item) {
		// An item counts as selected when its set is selected whole, even if the item was loaded
		// after the set was selected.
		final MediaBucket bucket = find(item.mParentMediaSet);
		return bucket != null && (bucket.mediaItems == null || bucket.mediaItems.contains(item));
	}

	/**
	 * Selects a whole set, replacing any items selected in it.
	 */
	public void addSet(MediaSet set) {
		removeSet(set);
		mBuckets.add(new MediaBucket(set, null));
	}

	public void removeSet(MediaSet set) {
		final MediaBucket bucket = find(set);
		if (bucket != null) {
			mBuckets.remove(bucket);
		}
	}

	public void addItem(MediaItem item) {
		final MediaSet set = item.mParentMediaSet;
		MediaBucket bucket = find(set);
		if (bucket == null) {
			bucket = new MediaBucket(set, new ArrayList<MediaItem>());
			mBuckets.add(bucket);
		}
		// An item of a whole-selected set is already covered and is not added, and an item already
		// in the list is not added twice.
		if (bucket.mediaItems != null && !bucket.mediaItems.contains(item)) {
			bucket.mediaItems.add(item);
		}
	}

	public void removeItem(MediaItem item) {
		final MediaBucket bucket = find(item.mParentMediaSet);
		if (bucket == null) {
			return;
		}
		if (bucket.mediaItems == null) {
			// Part of a whole selected set: keep the others of the set.
			final ArrayList<MediaItem> items = bucket.mediaSet.getItems();
			final ArrayList<MediaItem> others;
			// Copied under the set's list lock, because the loader thread adds to that list.
			synchronized (items) {
				others = new ArrayList<MediaItem>(items);
			}
			others.remove(item);
			bucket.mediaItems = others;
		} else {
			bucket.mediaItems.remove(item);
		}
		// An emptied bucket is always dropped, so an empty item list never stays behind as a
		// bucket.
		if (bucket.mediaItems.isEmpty()) {
			mBuckets.remove(bucket);
		}
	}

	private MediaBucket find(MediaSet set) {
		for (MediaBucket bucket : mBuckets) {
			// Compared by identity: after the feed replaces a set with a new object of the same
			// id, the old bucket no longer matches.
			if (bucket.mediaSet == set) {
				return bucket;
			}
		}
		return null;
	}
}
