/*
 * Contract for a source of media. It loads sets and their items into a MediaFeed, provides a menu
 * builder, an input interceptor and a thumbnail cache, performs operations on lists of buckets,
 * and can be shut down.
 */
package com.velrelor.wallpapers.datasource;

import com.velrelor.wallpapers.cache.DiskCache;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.InputIntercepter;
import com.velrelor.wallpapers.layer.MenuBuilder;
import com.velrelor.wallpapers.struct.MediaBucket;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaSet;

import java.util.ArrayList;

public interface DataSource {
    
    /**
     * rangeStart and rangeEnd limit which of the set's items are loaded.
     */
    public void loadItemsForSet(MediaFeed feed, MediaSet set, int rangeStart, int rangeEnd);
    public void loadMediaSets(MediaFeed feed);
    
    public void desireMore(int count);
    
    public MenuBuilder getMenuBuilder(HudLayer hudLayer);
    public InputIntercepter getInputInterceptor();
    public DiskCache getThumbnailCache();
    
    public boolean performOperation(int operation, ArrayList<MediaBucket> items, Object parameter);
    public void shutdown();
}
