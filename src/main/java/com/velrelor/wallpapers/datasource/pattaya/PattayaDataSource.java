/*
 * Supplies the gallery with wallpapers or albums fetched through PattayaService, chosen by extras
 * on the launching Intent. The constructor reads scope, options, category, search key and index
 * range. loadMediaSets runs the first fetch, builds media sets in the feed, and registers
 * listeners so later additions to mWallpapers or mAlbums refresh the feed and notify the Gallery.
 * desireMore widens the requested range on background threads, and it only does so once
 * loadItemsForSet reports that the current range has loaded. Album contents download on per-album
 * threads into mAlbumWallpapers. Disk caches sit in a static registry so they can be flushed or
 * closed together.
 */
package com.velrelor.wallpapers.datasource.pattaya;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.velrelor.data.AlbumItem;
import com.velrelor.data.WallpaperItem;
import com.velrelor.util.Log;
import com.velrelor.util.LongSparseArray;
import com.velrelor.util.ObservableArrayList;
import com.velrelor.util.Shared;
import com.velrelor.util.SimpleListListener;
import com.velrelor.wallpapers.cache.DiskCache;
import com.velrelor.wallpapers.datasource.DataSource;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.InputIntercepter;
import com.velrelor.wallpapers.layer.MenuBuilder;
import com.velrelor.wallpapers.struct.MediaBucket;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;
import com.google.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class PattayaDataSource implements DataSource {
    private static final String TAG = "PattayaDataSource";
    
    /**
     * Upper bound on how many albums from each added batch get their wallpapers fetched ahead of
     * time; addAlbums also caps this at half the batch.
     */
    public static final int PRELOAD_ALBUM_THREDHOLD = 6;
    public static final int PRELOAD_WALLPAPER_THREDHOLD = 21;
    
    /**
     * desireMore stops widening the range once mEndIndex reaches this value; one request can still
     * carry the end past it, for example 590 plus 21 gives 611.
     */
    private static final int MAX_ITEM_COUNT = 600;

    /**
     * Shared by every instance and flushed or closed alongside the registered caches, but it is
     * not itself kept in sCaches.
     */
    public static final DiskCache sThumbnailCache = new DiskCache("pattaya-thumbs");
    
    /**
     * Holds every cache made by the two factory methods; all access synchronizes on the list
     * itself.
     */
    private static final ArrayList<DiskCache> sCaches = new ArrayList<DiskCache>();
    
    /**
     * Builds the key from "search/" and the two hash codes, each as 8 hex digits, so equal keyword
     * and order pairs give equal keys. Both arguments must be non-null because hashCode is called
     * on each. Every call makes and registers a new DiskCache, even when that key is already
     * registered.
     */
    public static DiskCache createSearchCache(String keyWord, String order) {
        String cachePrefix = "search";
        final String key = String.format("%s/%08x%08x", cachePrefix, keyWord.hashCode(), order.hashCode());
        final DiskCache cache = new DiskCache(key);
        synchronized (sCaches) {
            sCaches.add(cache);
            return cache;
        }
    }
    
    /**
     * A null or empty option falls back to "popular", the same default the constructor uses. The
     * key is the option's hash in hex followed by the category number, so category 3 ends in "-3".
     */
    public static DiskCache createSpecialSearchCache(String option, int category) {
        String cachePrefix = "search";
        
        if (TextUtils.isEmpty(option)) {
            option = "popular";
        }
        
        final String key = String.format("%s/%08x-%d", cachePrefix, option.hashCode(), category);
        final DiskCache cache = new DiskCache(key);
        synchronized (sCaches) {
            sCaches.add(cache);
            return cache;
        }
    }
    
    /**
     * Only deregisters the cache; closing it is the caller's job, as shutdown does first.
     */
    public static void removeCache(DiskCache cache) {
        synchronized (sCaches) {
            sCaches.remove(cache);
        }
    }
    
    /**
     * The list lock is held for the whole walk, so caches cannot be added or removed during the
     * flush.
     */
    public static void flushCache() {
        sThumbnailCache.flush();
        synchronized (sCaches) {
            for (DiskCache cache : sCaches) {
                cache.flush();
            }
        }
    }
    
    public static void closeCache() {
        sThumbnailCache.close();
        synchronized (sCaches) {
            for (DiskCache cache : sCaches) {
                cache.close();
            }
        }
    }

    /**
     * Serializes desireMore workers so that only one range extension is decided and fetched at a
     * time.
     */
    protected Object mSyncObject = new Object();
    
    /**
     * Wallpapers loaded so far in wallpaper scope, kept in request order; loadItemsForSet reads it
     * by zero-based position.
     */
    private final ObservableArrayList<WallpaperItem> mWallpapers = new ObservableArrayList<WallpaperItem>();
    private final ObservableArrayList<AlbumItem> mAlbums = new ObservableArrayList<AlbumItem>();
    /**
     * A present entry means that album's download succeeded. A missing entry makes
     * getAlbumWallpapers start a download.
     */
    private final LongSparseArray<List<WallpaperItem>> mAlbumWallpapers = new LongSparseArray<List<WallpaperItem>>();
    /**
     * Downloads in progress, keyed by album id. The entry is removed when its thread ends, so a
     * download that stored nothing can be requested again.
     */
    private final LongSparseArray<Thread> mDownloadAlbumWallpapersThreads = new LongSparseArray<Thread>();

    private final Context mContext;
    private final Intent mIntent;
    private final boolean mIsSearch;
    
    /**
     * Count of items loaded so far; desireMore fetches more only when this has reached mEndIndex.
     */
    private int mCount;
    /**
     * Last requested 1-based index, inclusive; with the defaults of 1 and 60, sixty wallpapers are
     * asked for.
     */
    private int mEndIndex;
    
    private String mScope;
    private String mOptions;
    
    private final int mCategory;
    private final String mCategoryName;
    
    private final String mSearchKey;
    private final String mSortOrder;
    private final int mStartIndex;
    private DiskCache mDiskCache;

    public PattayaDataSource(final Context context, final Intent intent) {
        mContext = context;
        mIntent = intent;
        
        mIsSearch = intent.getBooleanExtra("search", false);
        // Defaults: start 1; scope "wallpaper"; end 60 for wallpapers or 12 for any other scope;
        // options "popular".
        mStartIndex = intent.getIntExtra("start_index", 1);
        mScope = intent.getStringExtra("scope");
        
        if (TextUtils.isEmpty(mScope)) {
            mScope = "wallpaper";
        }
        
        if ("wallpaper".equals(mScope)) {
            mEndIndex = intent.getIntExtra("end_index", 60);
        } else {
            mEndIndex = intent.getIntExtra("end_index", 12);
        }
        
        mOptions = intent.getStringExtra("options");
        
        if (TextUtils.isEmpty(mOptions)) {
            mOptions = "popular";
        }
        
        mCategory = intent.getIntExtra("category", 0);
        Shared.setCategory(mCategory);
        // Category 0 means all categories and takes the localized name. Otherwise the Intent's
        // title is used, which may be null. Both values are also published through Shared.
        if (mCategory != 0) {
            mCategoryName = intent.getStringExtra("category_title");
        } else {
            mCategoryName = context.getString(R.string.all_categories);
        }
        Shared.setCategoryName(mCategoryName);
        mSearchKey = intent.getStringExtra("key");
        mSortOrder = intent.getStringExtra("sort_order");
    }

    @Override
    public void loadMediaSets(final MediaFeed feed) {
        // mContext must be a Gallery; the cast fails otherwise.
        final Gallery context = (Gallery) mContext;

        int title = 0;
        
        if ("album".equals(mScope)) {
            title = R.string.loading_albums;
        } else {
            title = R.string.loading_wallpapers;
        }
        
        // Cancelling the dialog finishes the Gallery.
        final int progress = context.displayProgressDialog(title, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                ((Gallery) mContext).finish();
            }
        });
        
        // Loading the first page clears the thumbnail cache. This call also creates and registers
        // mDiskCache.
        if (1 == mStartIndex) {
            final DiskCache cache = getThumbnailCache();
            cache.deleteAll();
            cache.flush();
        }

        Handler handler = ((Gallery) mContext).getHandler();
        
        if ("wallpaper".equals(mScope)) {
            // The fetch runs on the calling thread, which waits until it returns.
            final ArrayList<WallpaperItem> result = PattayaService.retreiveOrSearchWallpapers(mIntent);
            
            // Shown only when the network is down but the fetch still returned items.
            if (!NetworkUtil.isNetworkAvailable(context)
                    && null != result && result.size() > 0) {
                context.showToast(context.getString(R.string.no_internet_use_cache),
                        Toast.LENGTH_LONG);
            }
            
            // The media set is built before the first batch enters mWallpapers. The listener is
            // registered afterwards, so this first addAll does not trigger it.
            loadMediaSetIntoFeed(feed, result);

            if (null != result) {
                mWallpapers.addAll(result);
            }
            
            // Later batches come from desireMore. The handler rebuilds the single media set,
            // taking its expected count mainly from mEndIndex, with this first result only setting
            // a floor. It then notifies the Gallery.
            mWallpapers.addListener(new SimpleListListener<WallpaperItem>() {

                @Override
                public void onAddAll(Collection<WallpaperItem> base, Collection<? extends WallpaperItem> added) {
                    loadMediaSetIntoFeed(feed, result);
                    ((Gallery) mContext).notifyDataSourceChagned();
                }
            });
            
            // The switch to the grid happens 500 ms later through the Gallery's handler.
            expandGrid(handler);
        } else {
            final ArrayList<AlbumItem> result = PattayaService
                    .retreiveOrSearchAlbums(mIntent);
            
            if (!NetworkUtil.isNetworkAvailable(context)
                    && null != result && result.size() > 0) {
                context.showToast(context.getString(R.string.no_internet_use_cache),
                        Toast.LENGTH_LONG);
            }

            // Every album in the first batch goes into the feed below. The listener added
            // afterwards feeds in only the albums from later batches.
            if (null != result) {
                addAlbums(result);
            }
            
            loadMediaSetsIntoFeed(feed, mAlbums);
            
            mAlbums.addListener(new SimpleListListener<AlbumItem>() {

                @Override
                public void onAddAll(Collection<AlbumItem> base, Collection<? extends AlbumItem> added) {
                    loadMediaSetsIntoFeed(feed, added);
                    
                    ((Gallery) mContext).notifyDataSourceChagned();
                }
            });
        }
        
        // Reached in both branches once the blocking fetch has returned.
        context.dismissProgressDialog(progress);
    }
    
    /**
     * The addAll is locked on mAlbums because loadMediaSetsIntoFeed iterates under the same lock.
     * The preload takes the first min(6, size / 2) albums: 12 albums preload 6, 5 preload 2, and 1
     * preloads none.
     */
    private void addAlbums(List<AlbumItem> albums) {
        synchronized (mAlbums) {
            mAlbums.addAll(albums);
        }
        
        preloadAlbumWallpapers(albums.subList(0, Math.min(PRELOAD_ALBUM_THREDHOLD, albums.size() / 2)));
    }
    
    /**
     * Each album without stored wallpapers starts its own download thread through
     * getAlbumWallpapers.
     */
    private void preloadAlbumWallpapers(List<AlbumItem> albums) {
        for (AlbumItem album : albums) {
            getAlbumWallpapers(album.getId());
        }
    }
    
    /**
     * Returns true only when it starts a new thread. It returns false when the album's wallpapers
     * are already stored or a download is already running.
     */
    private final boolean requestAlbumWallpapers(final long albumId) {
        boolean ret = false;
        
        Thread thread = null;
        synchronized (mDownloadAlbumWallpapersThreads) {
            thread = mDownloadAlbumWallpapersThreads.get(albumId);
        }
        
        if (null == thread) {
            synchronized (mAlbumWallpapers) {
                List<WallpaperItem> albumWallpapers = mAlbumWallpapers.get(albumId);
                if (null != albumWallpapers) {
                    return false;
                }
            }
            
            thread = new DownloadAlbumWallpapersThread(albumId);
            synchronized (mDownloadAlbumWallpapersThreads) {
                mDownloadAlbumWallpapersThreads.put(albumId, thread);
                thread.start();
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Runs on the download thread, whether or not the download stored anything, and then notifies
     * the Gallery from that thread.
     */
    protected final void finishAlbumWallpaperRequest(long albumId) {
        synchronized (mDownloadAlbumWallpapersThreads) {
            mDownloadAlbumWallpapersThreads.remove(albumId);
        }
        ((Gallery) mContext).notifyDataSourceChagned();
    }
    
    /**
     * Fetches one album's wallpapers, stores them, and always ends by clearing its own entry in
     * the map of running downloads.
     */
    private final class DownloadAlbumWallpapersThread extends Thread {
        private final long mAlbumId;
        
        DownloadAlbumWallpapersThread(final long albumId) {
            mAlbumId = albumId;
        }

        @Override
        public void run() {
            final long albumId = mAlbumId;
            // The id is narrowed to int for the service call. A null result stores nothing, so the
            // next getAlbumWallpapers call starts a fresh download.
            final List<WallpaperItem> albumWallpapers = PattayaService
                    .retrieveAlbumWallpapers((int) albumId);
            if (null != albumWallpapers) {
                synchronized (mAlbumWallpapers) {
                    mAlbumWallpapers.put(albumId, albumWallpapers);
                }
            }
            
            finishAlbumWallpaperRequest(albumId);
        }
        
    }

    /**
     * Fetches count more items once everything requested has loaded. With mEndIndex 60 and
     * count 21, it requests 61 to 81.
     */
    @Override
    public void desireMore(int count) {
        // Acts only when everything requested has loaded. For example, with mCount 45 and
        // mEndIndex 60 it just logs and returns.
        if (count > 0 && mCount >= mEndIndex) {
            if (mEndIndex < MAX_ITEM_COUNT) {
                new Thread() {

                    @Override
                    public void run() {
                        // Rechecked on the worker thread because mCount may have changed since the
                        // check above; under mSyncObject, so a second worker sees the end the first
                        // one raised and does not ask for the same range again.
                        if (count > 0) {
                            synchronized (mSyncObject) {
                                if (mCount >= mEndIndex) {
                                    int start = mEndIndex + 1;
                                    int end = mEndIndex + count;
                                    Intent intent;
                                
                                    synchronized (mIntent) {
                                        // The copy carries the new range to the service, while
                                        // mIntent itself keeps only the raised end_index.
                                        intent = new Intent(mIntent);
                                    }
                                
                                    int oldEnd = mEndIndex;
                                    intent.putExtra("start_index", start);
                                    intent.putExtra("end_index", end);
                                    // mEndIndex is raised before the fetch. If the fetch returns
                                    // null it goes back to oldEnd, so a later call asks for the
                                    // same range again.
                                    mEndIndex = end;
                                    mIntent.putExtra("end_index", mEndIndex);
                                    Log.d(TAG, "Loading %d more items from %d to %d.", count, start, end);
                                    if ("wallpaper".equals(mScope)) {
                                        final ArrayList<WallpaperItem> result = PattayaService.retreiveOrSearchWallpapers(intent);
                                        if (result == null) {
                                            mEndIndex = oldEnd;
                                        } else {
                                            // This addAll also fires the listener registered in
                                            // loadMediaSets, which refreshes the feed.
                                            mWallpapers.addAll(result);
                                            ((Gallery) mContext).notifyDataSourceChagned();
                                        }
                                    } else {
                                        final ArrayList<AlbumItem> result = PattayaService
                                                .retreiveOrSearchAlbums(intent);
                                        if (result == null) {
                                            mEndIndex = oldEnd;
                                        } else {
                                            // addAlbums also starts wallpaper preloads for part of
                                            // the new batch.
                                            addAlbums(result);
                                            ((Gallery) mContext).notifyDataSourceChagned();
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "Already loaded %d items on last request from %d to %d.", mCount, mStartIndex, mEndIndex);
                                }
                            }
                        }
                    }
                    
                }.start();
            } else {
                Log.i(TAG, "Max wallpaper item reached.");
            }
        } else {
            Log.d(TAG, "Already loaded %d items on last request from %d to %d.", mCount, mStartIndex, mEndIndex);
        }
    }
    
    public String getScope() {
        return mScope;
    }
    

    public boolean isSearch() {
        return mIsSearch;
    }

    public String getOptions() {
        return mOptions;
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public String getSearchKey() {
        return mSearchKey;
    }
    
    public int getCategory() {
        return mCategory;
    }

    @Override
    public void shutdown() {
        // Closed before it leaves the registry, which closeCache walks. mDiskCache may still be
        // null here. Removing null from the list leaves it unchanged.
        if (null != mDiskCache) {
            mDiskCache.close();
        }
        removeCache(mDiskCache);
    }

    @Override
    public void loadItemsForSet(MediaFeed mediaFeed, MediaSet mediaSet, int rangeStart, int rangeEnd) {
        // A null set is ignored.
        if (null != mediaSet) {
            Log.d(TAG, "Loading items from %d to %d into %s.", rangeStart, rangeEnd, mediaSet.mName);

            // In album scope each set is one album. Until its download has finished, the lookup
            // returns null and starts the download, so nothing is added on this call.
            if ("album".equals(mScope)) {
                long albumId = mediaSet.mId;
                List<WallpaperItem> wallpapers = getAlbumWallpapers(albumId);
                if (null != wallpapers) {
                    addItemsToFeed(mediaFeed, mediaSet, wallpapers, rangeStart, rangeEnd);
                }
            } else {
                addItemsToFeed(mediaFeed, mediaSet, mWallpapers, rangeStart, rangeEnd);
                
                // mCount follows the set's loaded count, and mEndIndex is raised to match when it
                // falls behind, so desireMore compares against at least what has loaded.
                mCount = mediaSet.mNumItemsLoaded;
                if (mCount > mEndIndex) {
                    mEndIndex = mCount;
                }
            }
        }
    }
    
    /**
     * Returns null when the album has not been downloaded, and starts its download as a side
     * effect.
     */
    private List<WallpaperItem> getAlbumWallpapers(long albumId) {
        List<WallpaperItem> wallpapers = null;
        
        synchronized (mAlbumWallpapers) {
            wallpapers = mAlbumWallpapers.get(albumId);
        }
        
        if (null == wallpapers) {
            requestAlbumWallpapers(albumId);
        }
        
        return wallpapers;
    }
    
    /**
     * Resource arrays are loaded lazily on first use and shared by all instances.
     */
    private static String[] sKeys;
    
    private static String[] sDisplayNames;
    
    /**
     * The set id comes from "search" or the options name. A new set gets its name and title. An
     * existing set gets its expected count, for example start 1 and end 81 gives max(items, 81).
     * The name is then replaced by the search key, the category name, or a display name.
     */
    protected void loadMediaSetIntoFeed(MediaFeed mediaFeed, ArrayList<WallpaperItem> items) {
        final String name = mIsSearch ? "search" : mOptions;
        final long id = AlbumEntry.getSpecialAlbumId(name);
        MediaSet mediaSet = mediaFeed.getMediaSet(id);
        
        if (null == mediaSet) {
            mediaSet = mediaFeed.addMediaSet(id, this);
            mediaSet.mName = name;
            mediaSet.mPicasaAlbumId = id;
            mediaSet.generateTitle(true);
        } else {
            int count = 1 + mEndIndex - mStartIndex;
            count = Math.max(items == null ? 0 : items.size(), count);
            mediaSet.setNumExpectedItems(count);
        }
        Log.d(TAG, "%d items in this album.", mediaSet.getNumExpectedItems());
        
        if (mIsSearch) {
            mediaSet.mName = mSearchKey;
        } else if (!TextUtils.isEmpty(mCategoryName)) {
            mediaSet.mName = mCategoryName;
        } else {
            String[] keys = sKeys;
            String[] values = sDisplayNames;
            if (null == keys) {
                keys = mContext.getResources().getStringArray(R.array.special_album_key);
                sKeys = keys;
            }
            
            if (null == values) {
                values = mContext.getResources().getStringArray(R.array.special_album_display_name);
                sDisplayNames = values;
            }
            
            // keys and values are parallel arrays matched by position. The bounds check covers a
            // display array shorter than the key array, and unmatched names are capitalized
            // instead. This lookup runs only when the category name is null or empty.
            int index = Arrays.asList(keys).indexOf(mediaSet.mName);
            if (index >= 0 && index < values.length) {
                mediaSet.mName = values[index];
            } else {
                mediaSet.mName = Shared.capitaliaze(mediaSet.mName);
            }
        }
    }
    
    /**
     * Ids already in the feed only get their expected count refreshed from the album's photo
     * count. mCount is then set to all albums held, not just the ones passed in.
     */
    protected void loadMediaSetsIntoFeed(MediaFeed mediaFeed, Collection<? extends AlbumItem> items) {
        synchronized (mAlbums) {
            for (AlbumItem item : items) {
                long id = item.getId();
                MediaSet mediaSet = mediaFeed.getMediaSet(id);
                
                if (null == mediaSet) {
                    mediaSet = mediaFeed.addMediaSet(id, this);
                    mediaSet.mName = item.getTitle();
                    mediaSet.mPicasaAlbumId = id;
                    mediaSet.generateTitle(true);
                } else {
                    mediaSet.setNumExpectedItems(item.getPhotoCount());
                }
                Log.d(TAG, "%d items in album %s.", item.getPhotoCount(), mediaSet.mName);
            }
        }
        
        mCount = mAlbums.size();
    }
    
    /**
     * rangeStart and rangeEnd are zero-based, start inclusive and end exclusive, and the end is
     * clamped to the list size. With 60 items and a range of 40 to 80, items 40 to 59 are added.
     * If rangeStart is at or past the end, nothing is added. Any exception is logged, and items
     * already added stay in the feed.
     */
    private void addItemsToFeed(MediaFeed mediaFeed, MediaSet mediaSet, List<WallpaperItem> items, int rangeStart,
            int rangeEnd) {
        
        try {
            int count = 0;
            
            if (null != items) {
                count = items.size();
            }
            
            if (count < rangeEnd) {
                rangeEnd = count;
            }
            
            // The expected count is set to the whole list size before any item is added.
            mediaSet.setNumExpectedItems(count);
            mediaSet.generateTitle(true);
            
            if (rangeStart + 1 > count || null == items) {
                mediaSet.updateNumExpectedItems();
                mediaSet.generateTitle(true);
            } else {
                for (int index = rangeStart; index < rangeEnd && index < count; index++) {
                    WallpaperItem item = items.get(index);
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.mId = item.getId();
                    mediaItem.mEditUri = null;
                    mediaItem.mMimeType = "image/jpeg";
                    mediaItem.mDateTakenInMs = 0;
                    mediaItem.mLatitude = 0D;
                    mediaItem.mLongitude = 0D;
                    
                    mediaItem.mThumbnailUri = item.getThumbnailUrl();
                    mediaItem.mScreennailUri = item.getWallpaperUrl();
                    mediaItem.mContentUri = item.getWallpaperUrl();
                    
                    mediaItem.mCaption = item.getTitle();
                    mediaItem.mWeblink = item.getOrdinaryImageUrl();
                    mediaItem.mDescription = item.getDescription();
                    mediaItem.mFilePath = item.getWallpaperUrl();
                    
                    mediaFeed.addItemToMediaSet(mediaItem, mediaSet);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error occurred loading photos for album " + mediaSet.mId);
        }
    }
    
    @Override
    public DiskCache getThumbnailCache() {
        if (null == mDiskCache) {
            mDiskCache = mIsSearch ? createSearchCache(mSearchKey, mSortOrder)
                    : createSpecialSearchCache(mOptions, mCategory);
        }
        return mDiskCache;
    }
    
    /**
     * Expand the grid cover view.
     */
    private void expandGrid(final Handler handler) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ((Gallery) mContext).changeToGrid();
            }
        }, 500L);
    }

    @Override
    public boolean performOperation(int operation, ArrayList<MediaBucket> mediaBuckets, Object data) {
        return false;
    }

    @Override
    public MenuBuilder getMenuBuilder(HudLayer hudLayer) {
        // A new builder is made on every call.
        return new PattayaMenuBuilder(hudLayer);
    }

    @Override
    public InputIntercepter getInputInterceptor() {
        // Every data source of this kind shares one interceptor instance.
        return PattayaInputIntercepter.getInstance();
    }



}
