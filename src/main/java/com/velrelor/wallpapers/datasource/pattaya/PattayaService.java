/*
 * Turns request intents into wallpaper or album lists from VelrelorService, choosing between a
 * keyword search and a category listing based on intent extras. The two retreiveOrSearch methods
 * read the paging and query extras, then delegate to private fetchers. Each fetcher clears the
 * shared results through Shared before fetching and publishes the returned list afterwards.
 * First-page listings (start index 1) are read from ParcelableCacheManager when present and
 * refreshed on a background thread, while other pages and all searches go straight to the service.
 * Album-wallpaper lookups simply delegate to the service.
 */
package com.velrelor.wallpapers.datasource.pattaya;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrelor.data.AlbumItem;
import com.velrelor.data.WallpaperItem;
import com.velrelor.services.VelrelorService;
import com.velrelor.util.Shared;
import com.velrelor.wallpapers.cache.CacheService;
import com.velrelor.wallpapers.cache.ParcelableCacheManager;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public final class PattayaService {

    /* package */static ArrayList<WallpaperItem> retreiveOrSearchWallpapers(Intent intent) {
        // A missing extras bundle is replaced with an empty one, so every read below falls back to
        // its default: a listing of items 1 to 60 in category 0, with null options.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        boolean search = bundle.getBoolean("search", false);
        int startIndex = bundle.getInt("start_index", 1);
        int endIndex = bundle.getInt("end_index", 60);

        ArrayList<WallpaperItem> list = null;

        if (search) {
            String key = bundle.getString("key");
            String sortOrder = bundle.getString("sort_order");
            list = searchPhotos(key, sortOrder, startIndex, endIndex);
        }
        else {
            String options = bundle.getString("options");
            int categoryId = bundle.getInt("category", 0);

            list = retrievePhotos(options, categoryId, startIndex, endIndex);
        }

        return list;
    }

    @SuppressWarnings("unchecked")
    /* package */static ArrayList<AlbumItem> retreiveOrSearchAlbums(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        boolean search = bundle.getBoolean("search", false);
        int startIndex = bundle.getInt("start_index", 1);
        // Album pages default to 12 entries (1 to 12), rather than the 60 used for wallpapers.
        int endIndex = bundle.getInt("end_index", 12);

        ArrayList<AlbumItem> list = null;

        if (search) {
            String key = bundle.getString("key");
            String sortOrder = bundle.getString("sort_order");
            list = searchAlbums(key, sortOrder, startIndex, endIndex);
        }
        else {
            String options = bundle.getString("options");
            int categoryId = bundle.getInt("category", 0);

            list = retrieveAlbums(options, categoryId, startIndex, endIndex);
        }

        return list;
    }

    /**
     * retrieve the wallpapers of the given album
     * @param album
     */
    /* package */static ArrayList<WallpaperItem> retrieveAlbumWallpapers(final AlbumItem album) {

    	// Both overloads hand the lookup to the service singleton, one by item and one by numeric
    	// id, and no caching happens here.
    	VelrelorService service = VelrelorService.getInstance();

        return service.retrieveAlbumWallpapers(album);
    }

    /* package */static ArrayList<WallpaperItem> retrieveAlbumWallpapers(final int albumId) {

    	VelrelorService service = VelrelorService.getInstance();

        return service.retrieveAlbumWallpapers(albumId);
    }

    /**
     * retrieve the photos from pattaya
     * first check the cache, if it is there, return the cache, then do a network call from a new thread and put the results into the cache.
     * @param categoryId
     */
    private static ArrayList<WallpaperItem> retrievePhotos(final String options, final int categoryId, final int startIndex, final int endIndex) {

        Shared.resetResults();

        ArrayList<WallpaperItem> list = null;
        // For example, start 1, options "new", category 3 and end 60 give "1new360" followed by
        // the content level, so a change of content level never matches pages cached under the
        // earlier level.
        String key = new StringBuilder(String.valueOf(startIndex)).append(options).append(categoryId).append(endIndex).append(VelrelorService.getContentLevel()).toString();

        // Only the first page is ever read from or written to the cache, and later pages always go
        // to the service.
        if ((startIndex == 1)) {

            ParcelableCacheManager.CreateParcelable createParcelable = new ParcelableCacheManager.CreateParcelable() {
                @Override
                public Parcelable doCreateParcelable(Parcel in) {
                    return WallpaperItem.CREATOR.createFromParcel(in);
                }
            };

            list = (ArrayList<WallpaperItem>) ParcelableCacheManager.getInstance().get(key, createParcelable);

            // A non-empty cached list is returned at once while a thread refetches the same page
            // and overwrites the cache entry. The fresh data therefore shows up only on the next
            // call, not in this call's result.
            if ((list != null) && (list.size() > 0)) {
                new Thread() {
                    @Override
                    public void run() {
                        if (startIndex == 1) {
                        	VelrelorService service = VelrelorService.getInstance();

                            ArrayList<WallpaperItem> updatelist = null;
                            updatelist = service.retrieveWallpapers(options, categoryId, startIndex, endIndex);

                            ParcelableCacheManager.getInstance().put(key, updatelist);
                        }
                    };
                }.start();
            }

        }

        // This is reached on a cache miss, on an empty cached list, or for any page after the
        // first, and the fetched list is stored only when it is page 1.
        if ((list == null) || (list.size() == 0)) {

            VelrelorService service = VelrelorService.getInstance();

            list = service.retrieveWallpapers(options, categoryId, startIndex, endIndex);

            if ((startIndex == 1)) {

                ParcelableCacheManager.getInstance().put(key, list);
            }
        }

        // Callers reading Shared see the final list here, whether it came from the cache or from
        // the service.
        Shared.setResults(list);

        return list;
    }

    /**
     * use keyword and sort order to search photos from pattaya
     * @param key
     * @param sortOrder
     */
    private static ArrayList<WallpaperItem> searchPhotos(final String key, final String sortOrder, final int startIndex, final int endIndex) {

        Shared.resetResults();
        // id under which search results are cached
        final long searchId = AlbumEntry.SEARCH_ALBUM_ID;
        VelrelorService service = VelrelorService.getInstance();
        // Before every search, the cache entry under the search album id is marked dirty through
        // CacheService, and the search result itself is not written to any cache here.
        CacheService.markDirty(service, searchId);

        ArrayList<WallpaperItem> list = service.searchWallpapers(key, sortOrder, startIndex, endIndex);

        Shared.setResults(list);

        return list;
    }

    private static ArrayList<AlbumItem> retrieveAlbums(final String options, final int categoryId, final int startIndex, final int endIndex) {

        Shared.resetResults();

        ArrayList<AlbumItem> list = null;
        // Same key layout as for wallpapers behind "album", so album and wallpaper entries in the
        // shared cache manager stay apart.
        String key = new StringBuilder("album").append(startIndex).append(options).append(categoryId).append(endIndex).append(VelrelorService.getContentLevel()).toString();

        if ((startIndex == 1)) {
            ParcelableCacheManager.CreateParcelable createParcelable = new ParcelableCacheManager.CreateParcelable() {
                @Override
                public Parcelable doCreateParcelable(Parcel in) {
                    return AlbumItem.CREATOR.createFromParcel(in);
                }
            };

            list = (ArrayList<AlbumItem>) ParcelableCacheManager.getInstance().get(key, createParcelable);

            // Albums use the same return-cached-then-refresh scheme as wallpapers, with the thread
            // overwriting the "album"-prefixed entry.
            if ((list != null) && (list.size() > 0)) {
                new Thread() {
                    @Override
                    public void run() {
                        if (startIndex == 1) {
                        	VelrelorService service = VelrelorService.getInstance();

                            ArrayList<AlbumItem> updatelist = null;
                            updatelist = service.retrieveAlbums(options, categoryId, startIndex, endIndex);

                            ParcelableCacheManager.getInstance().put(key, updatelist);
                        }
                    };
                }.start();
            }
        }

        if ((list == null) || (list.size() == 0)) {

            VelrelorService service = VelrelorService.getInstance();

            list = service.retrieveAlbums(options, categoryId, startIndex, endIndex);

            if ((startIndex == 1)) {

                ParcelableCacheManager.getInstance().put(key, list);
            }

        }

        Shared.setResults(list);

        return list;
    }

    /**
     * use keyword and sort order to search albums
     * @param key
     * @param sortOrder
     */
    private static ArrayList<AlbumItem> searchAlbums(final String key, final String sortOrder, final int startIndex, final int endIndex) {

        Shared.resetResults();

        VelrelorService service = VelrelorService.getInstance();

        // Unlike searchPhotos, album searches mark nothing dirty and go straight to the service.
        ArrayList<AlbumItem> list = service.searchAlbums(key, sortOrder, startIndex, endIndex);

        Shared.setResults(list);

        return list;
    }


    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private PattayaService() {
    }

}
