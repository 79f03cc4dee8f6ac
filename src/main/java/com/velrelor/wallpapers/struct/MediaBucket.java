/*
 * Pairs a set with either a list of its chosen items or null, which MediaBucketList reads as the
 * whole set.
 */
package com.velrelor.wallpapers.struct;

import java.util.ArrayList;

/**
 * A selection within one set: some of its items, or the whole set when mediaItems is null.
 */
public final class MediaBucket {
	public MediaSet mediaSet;
	public ArrayList<MediaItem> mediaItems;

	public MediaBucket() {
	}

	MediaBucket(MediaSet set, ArrayList<MediaItem> items) {
		mediaSet = set;
		mediaItems = items;
	}
}
