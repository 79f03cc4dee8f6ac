/*
 * All of this class's state is static and guarded by sLock. Only one worker at a time runs
 * refreshLoop, which reads the provider without the lock and compares the result with sSignatures
 * while holding it. Callers set marks and the observer under the lock, and the loop clears the
 * marks only when it has an observer to report to, so marks survive a first build or a failed
 * read. sSenseAgain turns overlapping senseDirty calls into extra loop passes rather than extra
 * threads. loadMediaItemsIntoMediaFeed works apart from the cache and queries one bucket directly.
 */
package com.velrelor.wallpapers.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.velrelor.util.Log;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The media store side of the local galleries: the image and video content URIs, the bucket
 * projection, loading a bucket's images into a MediaFeed, and the dirty tracking that tells a
 * data source which sets changed after the media provider reported a change.
 *
 * The cache is a signature per bucket (number of rows, ids, modification dates, orientations)
 * taken from the image provider. It is built on first use; isCacheReady is false until then and
 * while senseDirty recomputes it. senseDirty reports, of the buckets the provider holds, those
 * whose signature changed and those marked dirty since the last report.
 */
public final class CacheService {

	private static final String TAG = "CacheService";

	/**
	 * Column 0 is the bucket id and column 1 its display name.
	 */
	public static final String[] BUCKET_PROJECTION_IMAGES = new String[] {
			ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME };

	/**
	 * Only the columns that computeSignatures hashes, in the order it reads them by index 0 to 3.
	 */
	private static final String[] SIGNATURE_PROJECTION = new String[] {
			ImageColumns.BUCKET_ID, ImageColumns._ID, ImageColumns.DATE_MODIFIED,
			ImageColumns.ORIENTATION };

	private static final String[] IMAGE_PROJECTION = new String[] {
			ImageColumns._ID, ImageColumns.DATA, ImageColumns.TITLE,
			ImageColumns.ORIENTATION, ImageColumns.DATE_TAKEN, ImageColumns.MIME_TYPE,
			ImageColumns.DATE_MODIFIED };

	/**
	 * Indexes into IMAGE_PROJECTION, so they must stay in step with its column order.
	 */
	private static final int IMAGE_ID = 0;
	private static final int IMAGE_DATA = 1;
	private static final int IMAGE_TITLE = 2;
	private static final int IMAGE_ORIENTATION = 3;
	private static final int IMAGE_DATE_TAKEN = 4;
	private static final int IMAGE_MIME_TYPE = 5;
	private static final int IMAGE_DATE_MODIFIED = 6;

	/**
	 * Called with the ids of the sets to refresh, on the thread that computed them.
	 */
	public interface Observer {
		void onChange(long[] setIdsToRefresh);
	}

	/**
	 * Guards every static field below except sContext.
	 */
	private static final Object sLock = new Object();

	/** Bucket id to its signature; null until the cache was first built. */
	private static HashMap<Long, Long> sSignatures;

	/** Sets marked dirty since the last report. */
	private static final HashSet<Long> sDirtySets = new HashSet<Long>();

	/** True when every set is to be reported by the next senseDirty. */
	private static boolean sAllDirty;

	/** The thread that builds or recomputes the cache, or null. */
	private static Thread sRefreshThread;

	/** Set when a change arrives while the refresh thread runs: it then computes once more. */
	private static boolean sSenseAgain;

	/** The observer of the most recent senseDirty call. */
	private static Observer sObserver;

	private static Context sContext;

	private CacheService() {
	}

	public static Uri getImageContentUri() {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	public static Uri getVideoContentUri() {
		return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * True once the bucket cache is built and no recompute is running. The first call starts the
	 * build, so a caller polling this waits for it. The cache holds sets only, so onlyMediaSets
	 * makes no difference.
	 */
	public static boolean isCacheReady(final boolean onlyMediaSets) {
		synchronized (sLock) {
			if (sRefreshThread != null) {
				return false;
			}
			if (sSignatures != null) {
				return true;
			}
			if (getContext(null) == null) {
				// No application to read the provider through: nothing to wait for.
				return true;
			}
			// The first build has no observer, so anything it finds changed is added to sDirtySets
			// for the next report.
			startRefresh(null);
			return false;
		}
	}

	/**
	 * Marks every set dirty: the next senseDirty reports all of them.
	 */
	public static void markDirty(final Context context) {
		remember(context);
		synchronized (sLock) {
			sAllDirty = true;
		}
	}

	/**
	 * Marks one set dirty: the next senseDirty reports it.
	 */
	public static void markDirty(final Context context, final long setId) {
		remember(context);
		synchronized (sLock) {
			sDirtySets.add(setId);
		}
	}

	/**
	 * Drops the set's cached signature at once, so it counts as changed from now on; it is also
	 * reported by the next senseDirty.
	 */
	public static void markDirtyImmediate(final long setId) {
		synchronized (sLock) {
			if (sSignatures != null) {
				// Without its entry the next comparison is against null, which never equals a
				// computed signature, so the set is reported even if the mark were lost.
				sSignatures.remove(setId);
			}
			sDirtySets.add(setId);
		}
	}

	/**
	 * Recomputes the bucket cache on a worker thread and hands the observer, on that thread, the
	 * ids of the provider's buckets that changed or were marked dirty (null when none). A call
	 * while a recompute runs makes it run once more, and the latest observer gets the report.
	 */
	public static void senseDirty(final Context context, final Observer observer) {
		remember(context);
		synchronized (sLock) {
			// Replaces any earlier observer still waiting, so only the latest one is called.
			sObserver = observer;
			if (sRefreshThread != null) {
				// The running loop sees this flag after its current pass and runs again, instead
				// of a second thread starting.
				sSenseAgain = true;
				return;
			}
			startRefresh(context);
		}
	}

	/**
	 * Adds the images of the set's bucket from index offset up to (not including) limit, in
	 * order of date taken. The set's expected count becomes the bucket's total.
	 */
	public static void loadMediaItemsIntoMediaFeed(final MediaFeed mediaFeed,
			final MediaSet mediaSet, final int offset, final int limit,
			final boolean includeImages, final boolean includeVideos) {
		if (mediaFeed == null || mediaSet == null || !includeImages) {
			// Only images are kept in the media feed.
			return;
		}
		final Context context = getContext(null);
		if (context == null) {
			return;
		}
		final ContentResolver cr = context.getContentResolver();
		final Uri baseUri = getImageContentUri();
		Cursor cursor = null;
		try {
			// Sorting by date taken and then by id gives a stable order, so offset and limit page
			// through the same sequence on every call.
			cursor = cr.query(baseUri, IMAGE_PROJECTION, ImageColumns.BUCKET_ID + "=?",
					new String[] { Long.toString(mediaSet.mId) },
					ImageColumns.DATE_TAKEN + " ASC, " + ImageColumns._ID + " ASC");
			if (cursor == null) {
				return;
			}
			// The expected count is the whole bucket's row count and is set before paging, even
			// when offset is past the end.
			mediaSet.setNumExpectedItems(cursor.getCount());
			mediaSet.generateTitle(true);
			// A negative offset, or one at or beyond the row count, adds no items.
			if (offset < 0 || !cursor.moveToPosition(offset)) {
				return;
			}
			int index = offset;
			do {
				// limit is an end index, not a count: offset 20 with limit 40 adds rows 20 to 39.
				// An interrupt ends the loop early and leaves a partial page.
				if (index >= limit || Thread.currentThread().isInterrupted()) {
					break;
				}
				final MediaItem item = new MediaItem();
				item.mId = cursor.getLong(IMAGE_ID);
				item.mFilePath = cursor.getString(IMAGE_DATA);
				item.mCaption = cursor.getString(IMAGE_TITLE);
				item.mRotation = cursor.getInt(IMAGE_ORIENTATION);
				item.mDateTakenInMs = cursor.getLong(IMAGE_DATE_TAKEN);
				// DATE_MODIFIED is in seconds while DATE_TAKEN is in milliseconds, so a
				// modification time of 1700000000 becomes 1700000000000.
				if (item.mDateTakenInMs == 0) {
					item.mDateTakenInMs = cursor.getLong(IMAGE_DATE_MODIFIED) * 1000L;
				}
				item.mMimeType = cursor.getString(IMAGE_MIME_TYPE);
				// Appends the row id to the images content URI; the same string also serves as the
				// thumbnail and screennail URI.
				item.mContentUri = Uri.withAppendedPath(baseUri, Long.toString(item.mId))
						.toString();
				item.mThumbnailUri = item.mContentUri;
				item.mScreennailUri = item.mContentUri;
				mediaFeed.addItemToMediaSet(item, mediaSet);
				index++;
			} while (cursor.moveToNext());
		} catch (RuntimeException e) {
			// A provider failure ends the load and is logged; any items already added stay in the
			// feed.
			Log.e(TAG, "Could not load the images of set " + mediaSet.mId + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static void remember(final Context context) {
		// Only the first non-null context is kept, and only as its application context, so no
		// Activity is held in the static field.
		if (context != null && sContext == null) {
			try {
				sContext = context.getApplicationContext();
			} catch (RuntimeException e) {
				// A context without a base has no application context.
			}
		}
	}

	/**
	 * The order of preference is the explicit hint, then the application singleton, then the
	 * remembered context.
	 */
	private static Context getContext(final Context hint) {
		if (hint != null) {
			return hint;
		}
		if (PattayaApplication.sInstance != null) {
			return PattayaApplication.sInstance;
		}
		return sContext;
	}

	/**
	 * Must hold sLock. A null context (the first build) reports nothing.
	 */
	private static void startRefresh(final Context context) {
		final Context ctx = getContext(context);
		final Thread thread = new Thread("CacheRefresh") {
			@Override
			public void run() {
				refreshLoop(ctx);
			}
		};
		// Set before start, so that any caller taking sLock afterwards already sees a refresh
		// running.
		sRefreshThread = thread;
		thread.start();
	}

	private static void refreshLoop(final Context context) {
		while (true) {
			HashMap<Long, Long> current = null;
			try {
				// Runs without the lock, so a slow provider query never blocks isCacheReady,
				// markDirty or senseDirty.
				current = computeSignatures(context);
			} catch (RuntimeException e) {
				Log.e(TAG, "Could not read the media provider: " + e);
			}

			long[] ids = null;
			Observer observer;
			synchronized (sLock) {
				// Taken and cleared together, so each observer gets one report; a senseDirty made
				// during onChange leaves a new observer for the next pass.
				observer = sObserver;
				sObserver = null;
				if (current == null) {
					// The provider could not be read: the marks wait for the next report.
					if (sSignatures == null) {
						// An empty map still completes the first build, so isCacheReady can turn
						// true even when the provider cannot be read.
						sSignatures = new HashMap<Long, Long>();
					}
				} else {
					// Only sets the provider holds are reported, as a set is refreshed from it.
					final HashSet<Long> changed = new HashSet<Long>();
					for (Map.Entry<Long, Long> entry : current.entrySet()) {
						final Long id = entry.getKey();
						// A bucket is reported when everything is marked, when it is marked
						// itself, or when its signature differs. On the first build the last test
						// is skipped because sSignatures is null.
						if (sAllDirty || sDirtySets.contains(id) || (sSignatures != null
								&& !entry.getValue().equals(sSignatures.get(id)))) {
							changed.add(id);
						}
					}
					sSignatures = current;
					if (observer != null) {
						// Marks are cleared only when an observer receives the report.
						sDirtySets.clear();
						sAllDirty = false;
						if (!changed.isEmpty()) {
							ids = new long[changed.size()];
							int i = 0;
							for (Long id : changed) {
								ids[i++] = id;
							}
						}
					} else {
						// A build without an observer keeps what changed for the next report.
						sDirtySets.addAll(changed);
					}
				}
				// With no observer and no repeat requested, as on the first build, the worker ends
				// here.
				if (observer == null && !sSenseAgain) {
					sRefreshThread = null;
					return;
				}
			}

			if (observer != null) {
				try {
					// Called outside the lock, so the observer can call back into this class, for
					// example senseDirty, without blocking on sLock.
					observer.onChange(ids);
				} catch (RuntimeException e) {
					Log.e(TAG, "Observer failed: " + e);
				}
			}

			synchronized (sLock) {
				// Cleared only after the report, so a request that arrives while onChange runs
				// still gets its own pass.
				if (!sSenseAgain) {
					sRefreshThread = null;
					return;
				}
				sSenseAgain = false;
			}
		}
	}

	/**
	 * One signature per bucket, from every image row of the provider.
	 */
	private static HashMap<Long, Long> computeSignatures(final Context context) {
		if (context == null) {
			return null;
		}
		final Cursor cursor = context.getContentResolver().query(getImageContentUri(),
				SIGNATURE_PROJECTION, null, null, null);
		if (cursor == null) {
			return null;
		}
		final HashMap<Long, Long> signatures = new HashMap<Long, Long>();
		try {
			while (cursor.moveToNext()) {
				// Columns follow SIGNATURE_PROJECTION: bucket id, row id, modification date and
				// orientation.
				final long bucketId = cursor.getLong(0);
				long row = cursor.getLong(1);
				// Mixes the row's id, modification date and orientation, so a change to any of
				// them changes the row hash.
				row = row * 31 + cursor.getLong(2);
				row = row * 31 + cursor.getInt(3);
				final Long old = signatures.get(bucketId);
				// Summing row hashes makes the signature independent of the row order, and the
				// count is folded into the high bits.
				final long sum = (old == null ? 0 : old) + (row * 0x9E3779B97F4A7C15L) + (1L << 48);
				// Long overflow wraps silently, which is harmless here because the value is only
				// ever compared for equality. Three rows add 3 << 48 to the sum.
				signatures.put(bucketId, sum);
			}
		} finally {
			cursor.close();
		}
		return signatures;
	}
}
