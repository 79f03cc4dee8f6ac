/*
 * Supplies a media feed with image sets whose files lie under the wallpaper path, and loads their
 * items through CacheService. loadMediaSets(feed) drops any earlier content observer, fills the
 * feed with one set per image bucket under that path, and asks the feed to remove the sets with
 * the camera and download bucket ids. It then registers a new observer on image content, which
 * marks sets dirty and rebuilds them in the feed through refreshUI. The observer and the static
 * sObserverActive flag are shared with stopListeners, which both shutdown and each reload call.
 * performOperation deletes or rotates the items in given buckets and marks the affected sets
 * dirty.
 */
package com.velrelor.wallpapers.datasource;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video.VideoColumns;

import com.velrelor.util.Log;
import com.velrelor.util.Shared;
import com.velrelor.wallpapers.cache.CacheService;
import com.velrelor.wallpapers.cache.DiskCache;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.InputIntercepter;
import com.velrelor.wallpapers.layer.MenuBuilder;
import com.velrelor.wallpapers.struct.MediaBucket;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;

import java.util.ArrayList;

public final class SavedWallpaperDataSource implements DataSource {

    private final static String TAG = SavedWallpaperDataSource.class.getSimpleName();

    /**
     * The id is the hash of the lower-cased path, so paths that differ only in letter case get the
     * same id.
     */
    public static int getBucketId(final String path) {
        return path.toLowerCase().hashCode();
    }

    private final Context mContext;

    private ContentObserver mObserver;

    public static final DiskCache sThumbnailCache = new DiskCache("local-image-thumbs");

    /**
     * Static, so it is shared by every instance: set true once an observer is registered in
     * loadMediaSets and false by every stopListeners call.
     */
    public static boolean sObserverActive = false;

    public SavedWallpaperDataSource(final Context context) {
        mContext = context;
    }

    @Override
    public void loadMediaSets(final MediaFeed feed) {
        // Without a context nothing is queried and no observer is registered.
        if (mContext == null) {
            return;
        }
        // The previous observer is unregistered before a new one is made, so repeated loads do not
        // leave several observers refreshing the same feed.
        stopListeners();

        loadMediaSets(feed, this);

        MediaSet set = feed.getMediaSet(LocalDataSource.CAMERA_BUCKET_ID);
        feed.removeMediaSet(set);

        set = feed.getMediaSet(LocalDataSource.DOWNLOAD_BUCKET_ID);
        feed.removeMediaSet(set);

        // The context is cast to Gallery here and in the observer, so the cast throws if it is any
        // other Context; the observer's callbacks run on the Gallery's handler.
        Handler handler = ((Gallery) mContext).getHandler();
        ContentObserver observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // isPaused is read once per change. When paused, the current set is marked dirty
                // and rebuilt at once, and the later senseDirty callback rebuilds each returned
                // set id; when not paused, senseDirty still runs but its callback refreshes
                // nothing.
                final boolean isPaused = ((Gallery) mContext).isPaused();
                if (isPaused) {
                    final MediaSet mediaSet = feed.getCurrentSet();
                    if (mediaSet != null) {
                        CacheService.markDirtyImmediate(mediaSet.mId);
                        refreshUI(feed, mediaSet.mId);
                    }
                }
                CacheService.senseDirty(mContext, new CacheService.Observer() {
                    @Override
                    public void onChange(final long[] setIdsToRefresh) {
                        if (isPaused && setIdsToRefresh != null) {
                            // Refresh content
                            for (long setIdToRefresh : setIdsToRefresh) {
                                refreshUI(feed, setIdToRefresh);
                            }
                        }
                    }
                });
            }
        };

        final Uri uriImages = CacheService.getImageContentUri();

        final ContentResolver cr = mContext.getContentResolver();
        mObserver = observer;
        // Passing true also delivers changes for Uris below the image content Uri.
        cr.registerContentObserver(uriImages, true, mObserver);

        sObserverActive = true;
    }

    @Override
    public void shutdown() {
        stopListeners();
    }

    private void stopListeners() {
        final ContentResolver cr = mContext.getContentResolver();
        if (mObserver != null) {
            cr.unregisterContentObserver(mObserver);
        }
        // mObserver keeps its value after unregistering, so the flag alone tells whether an
        // observer is registered.
        sObserverActive = false;
    }

    protected void refreshUI(final MediaFeed feed, final long setIdToUse) {
        // An id of -1 is ignored and leaves the feed unchanged.
        if (setIdToUse == -1) {
            return;
        }

        // A set the feed lacks is added; one it has is replaced by a fresh set from this data
        // source. Either way its title is regenerated.
        final MediaSet mediaSet = feed.getMediaSet(setIdToUse);
        if (mediaSet == null) {
            MediaSet newMediaSet = feed.addMediaSet(setIdToUse, this);
            newMediaSet.generateTitle(true);
        } else {
            MediaSet newMediaSet = feed.replaceMediaSet(setIdToUse, this);
            Log.i(TAG, "Replacing mediaset " + newMediaSet.mName + " id "
                    + setIdToUse + " current Id " + newMediaSet.mId);
            newMediaSet.generateTitle(true);
        }
    }

    @Override
    public void loadItemsForSet(MediaFeed mediaFeed, final MediaSet mediaSet,
            final int offset, final int limit) {
        if (mContext == null || mediaSet == null) {
            return;
        }

        loadMediaItemsIntoMediaFeed(mediaFeed, mediaSet, offset, limit);
    }

    @Override
    public boolean performOperation(final int operationID, final ArrayList<MediaBucket> mediaBuckets,
            final Object data) {
        // Operation 0 deletes and 1 rotates; other ids do nothing. The result is false when an
        // item could not be deleted, and true otherwise.
        final int numBuckets = mediaBuckets.size();
        final ContentResolver cr = mContext.getContentResolver();
        boolean result = true;

        switch (operationID) {
            case MediaFeed.OPERATION_DELETE: {
                // Delete
                for (int i = 0; i < numBuckets; i++) {
                    MediaBucket mediaBucket = mediaBuckets.get(i);

                    MediaSet mediaSet = mediaBucket.mediaSet;
                    ArrayList<MediaItem> mediaItems = mediaBucket.mediaItems;

                    // A bucket with a set but no item list stands for the whole set: every image
                    // and video whose bucket id equals the set id is deleted, e.g. set id 42 gives
                    // the where clause bucket_id=42 for both providers.
                    if (mediaSet != null && mediaItems == null) {
                        final Uri uriImages = CacheService.getImageContentUri();
                        final Uri uriVideos = CacheService.getVideoContentUri();
                        final String whereImages = ImageColumns.BUCKET_ID
                                + "=" + Long.toString(mediaSet.mId);
                        final String whereVideos = VideoColumns.BUCKET_ID
                                + "=" + Long.toString(mediaSet.mId);
                        cr.delete(uriImages, whereImages, null);
                        cr.delete(uriVideos, whereVideos, null);
                        // Here the cache is marked dirty without a set id, unlike the per-item
                        // branch below.
                        CacheService.markDirty(mContext);
                    }

                    // A failed item delete leaves that item and goes on with the others; the
                    // set's count, title and dirty mark are still updated.
                    if (mediaSet != null && mediaItems != null) {
                        final int numMediaItems = mediaItems.size();
                        for (int j = 0; j < numMediaItems; j++) {
                            try {
                                final MediaItem mediaItem = mediaItems.get(j);
                                cr.delete(Uri.parse(mediaItem.mContentUri), null, null);
                            } catch (Exception e) {
                                result = false;
                            }
                        }
                        mediaSet.updateNumExpectedItems();
                        mediaSet.generateTitle(true);
                        CacheService.markDirty(mContext, mediaSet.mId);
                    }
                }
                break;
            }
            case MediaFeed.OPERATION_ROTATE: {
                // Rotate
                for (int i = 0; i < numBuckets; i++) {
                    MediaBucket mediaBucket = mediaBuckets.get(i);

                    ArrayList<MediaItem> mediaItems = mediaBucket.mediaItems;
                    if (mediaItems != null) {
                        // data must be a Float, or the cast throws. The break leaves the bucket
                        // loop, not the switch; as every bucket gets the same angle, a zero angle
                        // rotates nothing.
                        float degrees = ((Float) data).floatValue();
                        if (degrees == 0) {
                            break;
                        }

                        int numMediaItems = mediaItems.size();
                        for (int j = 0; j < numMediaItems; j++) {
                            MediaItem mediaItem = mediaItems.get(j);
                            rotateItem(mediaItem, degrees);
                        }
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Writes the new orientation to the provider and, for items with a file path, to the EXIF
     * tag. Any failure other than the provider update ends silently.
     */
    private void rotateItem(MediaItem mediaItem, float degrees) {
        final ContentResolver cr = mContext.getContentResolver();

        try {
            // The stored rotation is truncated to int before the angle is added, e.g. 90.7 plus 90
            // gives 180 before Shared.normalizePositive; the value written to the provider is
            // truncated again.
            int oldRotation = (int) mediaItem.mRotation;
            final float rotation = Shared.normalizePositive(oldRotation + degrees);

            final String rotationString = Integer.toString((int) rotation);
            ContentValues values = new ContentValues();
            values.put(ImageColumns.ORIENTATION, rotationString);

            try {
                // A failed provider update is swallowed here so the EXIF tag is still written.
                cr.update(Uri.parse(mediaItem.mContentUri), values, null, null);
            } catch (Exception e) {
            }

            // The content Uri has no path that ExifInterface can open; the item's file path has.
            if (mediaItem.mFilePath != null) {
                ExifInterface exif = new ExifInterface(mediaItem.mFilePath);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                        Integer.toString(Shared.degreesToExifOrientation(rotation)));
                exif.saveAttributes();
            }

            // These last two steps run only if the EXIF write did not throw; otherwise the
            // provider may hold the new orientation while the cache mark and mRotation are left
            // unchanged.
            CacheService.markDirty(mContext, mediaItem.mParentMediaSet.mId);

            mediaItem.mRotation = rotation;
        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Load the image buckets under the wallpaper path.
     */
    public final void loadMediaSets(final MediaFeed mediaFeed, final DataSource dataSource) {
        // Readiness is polled every 300 ms: waits reach 0, 300, …, 9900 and then 10200, which ends
        // the loop, so at most 34 sleeps of about 10.2 s in total. An interrupt while sleeping
        // returns without loading any set.
        long maximumWaitTime = 10000; // 10 seconds.
        long currentWaitTime = 0;
        // Wait for the media content to be ready; go on anyway once timed out.
        while (!CacheService.isCacheReady(true)) {
            // check if we timed out
            if (currentWaitTime >= maximumWaitTime) {
                break;
            }
            try {
                // Sleep for 300 ms.
                Thread.sleep(300);
                currentWaitTime += 300;
            } catch (InterruptedException ex) {
                return;
            }
        }

        final Uri targetUri = CacheService.getImageContentUri().buildUpon()
                .appendQueryParameter("distinct", "true").build();
        final ContentResolver cr = mContext.getContentResolver();
        // The LIKE pattern with a trailing % selects every image whose file path begins with
        // WALLPAPER_PATH, and the sort is by bucket name ignoring case.
        final String where = Media.DATA + " like '" + PattayaApplication.WALLPAPER_PATH + "%'";
        final Cursor cursor = cr.query(targetUri, CacheService.BUCKET_PROJECTION_IMAGES, where, null,
                "upper(" + Media.BUCKET_DISPLAY_NAME + ") ASC");
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Thread.interrupted clears the interrupt flag; returning here still closes
                    // the cursor in the finally block, leaving the sets loaded so far in the feed.
                    if (Thread.interrupted()) {
                        return;
                    }
                    // Column 0 is read as the bucket id and column 1 as its name. A set already in
                    // the feed keeps its name; only a new set takes the name from the cursor.
                    final long bucketId = cursor.getLong(0);
                    MediaSet mediaSet = mediaFeed.getMediaSet(bucketId);
                    if (mediaSet == null) {
                        mediaSet = mediaFeed.addMediaSet(bucketId, dataSource);
                        mediaSet.mName = cursor.getString(1);
                    }
                    mediaSet.generateTitle(true);

                    // Every set from this source is image-only, matching allowVideos false in
                    // loadMediaItemsIntoMediaFeed.
                    mediaSet.mHasImages = true;
                    mediaSet.mHasVideos = false;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void loadMediaItemsIntoMediaFeed(final MediaFeed mediaFeed,
            final MediaSet mediaSet, final int offset, final int limit) {
        // Returns only when limit is below offset, e.g. offset 20 with limit 10; equal values
        // still call CacheService.
        if (limit - offset < 0) {
            return;
        }
        final boolean allowImages = true;
        final boolean allowVideos = false;
        CacheService.loadMediaItemsIntoMediaFeed(mediaFeed, mediaSet,
                offset, limit, allowImages, allowVideos);
    }

    @Override
    public MenuBuilder getMenuBuilder(final HudLayer hudLayer) {
        return new LocalMenuBuilder(hudLayer, false);
    }

    @Override
    public DiskCache getThumbnailCache() {
        // One static cache serves every instance of this class.
        return sThumbnailCache;
    }

    @Override
    public void desireMore(final int count) {
        // Nothing to do.
    }

    @Override
    public InputIntercepter getInputInterceptor() {
        return InputIntercepter.getDefault();
    }
}
