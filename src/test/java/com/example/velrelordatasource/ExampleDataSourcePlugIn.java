/*
 * Test fixture: the data-source plug-in of the package "com.example.velrelordatasource"; it shows
 * one set of three items of its own.
 */
package com.example.velrelordatasource;

import android.content.Context;

import com.velrelor.plugin.AbstractDataSourcePlugIn;
import com.velrelor.wallpapers.cache.DiskCache;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.MenuBuilder;
import com.velrelor.wallpapers.struct.MediaBucket;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;

import java.util.ArrayList;

/**
 * Adds its set and all three items inside loadMediaSets, so the feed's later item passes find
 * nothing more to load.
 */
public class ExampleDataSourcePlugIn extends AbstractDataSourcePlugIn {

	public ExampleDataSourcePlugIn(Context context) {
		super(context);
	}

	@Override
	public void loadMediaSets(MediaFeed feed) {
		// Id 1, with this plug-in as the set's DataSource.
		final MediaSet set = feed.addMediaSet(1, this);
		set.mName = "Example Set";
		for (int id = 1; id <= 3; id++) {
			final MediaItem item = new MediaItem();
			item.mId = id;
			item.mCaption = "Example " + id;
			// Goes through the feed so that each item's parent set is linked.
			feed.addItemToMediaSet(item, set);
		}
	}

	/**
	 * Adds nothing, so every item pass on the set brings no growth and marks the set complete.
	 */
	@Override
	public void loadItemsForSet(MediaFeed feed, MediaSet set, int rangeStart, int rangeEnd) {
	}

	@Override
	public MenuBuilder getMenuBuilder(HudLayer hudLayer) {
		// An anonymous subclass that overrides nothing.
		return new MenuBuilder(hudLayer) {
		};
	}

	@Override
	public DiskCache getThumbnailCache() {
		return null;
	}

	@Override
	public boolean performOperation(int operation, ArrayList<MediaBucket> items, Object parameter) {
		// Reports every operation as not done. The feed's own delete has already taken the items
		// out by then.
		return false;
	}

	@Override
	public void shutdown() {
	}
}
