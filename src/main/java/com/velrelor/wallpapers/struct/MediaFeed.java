/*
 * Runs one loader thread that first asks the DataSource for its sets and then loops in passes,
 * each asking every unfinished set for its next chunk of items, the open set first. A call that
 * brings no new items marks its set complete until refresh or setCurrentSet clears the mark. After
 * a pass that brings nothing, the loop sleeps in wait(). Adding, replacing or removing a set,
 * opening a set and refresh all wake it through wake(). The set list is guarded by its own lock,
 * while the per-set load bookkeeping and the wake flags use the feed's monitor.
 */
package com.velrelor.wallpapers.struct;

import android.util.Log;

import com.velrelor.wallpapers.datasource.DataSource;

import java.util.ArrayList;

/**
 * The gallery's model: the sets of one DataSource, by id and in order, with their items, and the
 * set the grid has open. A loader thread asks the DataSource for its sets, then for the items of
 * every set in chunks (the open set first), and waits for refresh() when nothing more comes. The
 * listener is told on that thread whenever sets or items changed.
 */
public final class MediaFeed implements Runnable {
	private static final String TAG = "MediaFeed";

	/**
	 * Operation codes passed on to the DataSource. Only OPERATION_DELETE also changes the feed
	 * itself before that call.
	 */
	public static final int OPERATION_DELETE = 0;
	public static final int OPERATION_ROTATE = 1;

	/** Items asked from the DataSource per call. */
	private static final int NUM_ITEMS_LOOKAHEAD = 60;
	/**
	 * Calls in a row that brought no item before a set is left alone until it is opened: a source
	 * whose download keeps failing is then not asked again and again. The open set gets more.
	 */
	private static final int MAX_LOAD_ATTEMPTS = 4;
	private static final int MAX_LOAD_ATTEMPTS_CURRENT_SET = 32;

	public interface Listener {
		/**
		 * Called on the loader thread (or on an operation's thread) after sets or items changed.
		 */
		void onFeedChanged(MediaFeed feed);
	}

	private final DataSource mDataSource;
	private final Listener mListener;
	private final ArrayList<MediaSet> mMediaSets = new ArrayList<MediaSet>();
	/**
	 * Volatile, because callers write it on their own thread and the loader reads it at the start
	 * of each pass.
	 */
	private volatile MediaSet mCurrentSet;

	private Thread mThread;
	private volatile boolean mStopped;
	private volatile boolean mSetsLoaded;
	/**
	 * Set by wake() under this monitor and consumed by the loader, so a wake that arrives between
	 * a pass and the wait is not lost.
	 */
	private boolean mWakeRequested;
	/**
	 * True only while the loader sits in wait(). isIdle reads it together with mWakeRequested.
	 */
	private boolean mIdle;

	public MediaFeed(DataSource dataSource, Listener listener) {
		mDataSource = dataSource;
		mListener = listener;
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	/**
	 * Starts the loader thread; a feed starts once.
	 */
	public synchronized void start() {
		// A stopped feed never starts. Because mThread is kept, a second call does nothing.
		if (mThread == null && !mStopped) {
			mThread = new Thread(this, "MediaFeed");
			mThread.start();
		}
	}

	/**
	 * Stops the loader thread and shuts the DataSource down.
	 */
	public void shutdown() {
		mStopped = true;
		synchronized (this) {
			if (mThread != null) {
				// Ends the loader's wait() at once. shutdown does not join the thread, so the
				// loader may still be finishing a DataSource call when this method returns.
				mThread.interrupt();
			}
			notifyAll();
		}
		mDataSource.shutdown();
	}

	public boolean isShutdown() {
		return mStopped;
	}

	/**
	 * True once the DataSource has loaded its sets.
	 */
	public boolean hasLoadedSets() {
		return mSetsLoaded;
	}

	/**
	 * True while the loader thread waits with nothing to load.
	 */
	public synchronized boolean isIdle() {
		// Idle also needs the sets loaded. A pending wake request counts as busy even before the
		// loader leaves wait().
		return mSetsLoaded && mIdle && !mWakeRequested;
	}

	@Override
	public void run() {
		try {
			// A failure is logged, and the feed carries on with whatever sets were added before
			// the throw.
			mDataSource.loadMediaSets(this);
		} catch (Throwable t) {
			Log.e(TAG, "Loading the sets failed.", t);
		}
		// Set even after a failure, so hasLoadedSets and isIdle can still report true.
		mSetsLoaded = true;
		notifyChanged();

		while (!mStopped) {
			// A productive pass goes straight into the next one without waiting, so loading goes
			// on chunk by chunk.
			if (loadPass()) {
				notifyChanged();
				continue;
			}
			synchronized (this) {
				if (mStopped) {
					break;
				}
				// If a wake came during the pass, the wait is skipped and another pass runs at
				// once.
				if (!mWakeRequested) {
					mIdle = true;
					try {
						wait();
					} catch (InterruptedException e) {
						// An interrupt, such as shutdown sends, ends the loader.
						break;
					} finally {
						// Cleared in finally, so an interrupted wait does not leave the feed
						// reporting idle.
						mIdle = false;
					}
				}
				mWakeRequested = false;
			}
			// Sets may have come or gone without any item loading.
			notifyChanged();
		}
	}

	/**
	 * One call for the items of every set that may still get some, the open set first. Returns
	 * true if any set got items.
	 */
	private boolean loadPass() {
		// Works on a copy, so sets can be added or removed while a pass runs.
		final ArrayList<MediaSet> sets = getMediaSets();
		final MediaSet current = mCurrentSet;
		// The open set is moved to the front only if it is still in the feed.
		if (current != null && sets.remove(current)) {
			sets.add(0, current);
		}
		boolean progress = false;
		for (MediaSet set : sets) {
			if (mStopped) {
				return false;
			}
			final int maxAttempts = (set == current) ? MAX_LOAD_ATTEMPTS_CURRENT_SET
					: MAX_LOAD_ATTEMPTS;
			// The bookkeeping is read under the feed's monitor, because refresh and setCurrentSet
			// reset it from other threads.
			synchronized (this) {
				if (set.mLoadComplete || set.mLoadAttempts >= maxAttempts) {
					continue;
				}
			}
			// Example: a set holding 60 items is asked for the range 60 to 120.
			final int before = set.getNumItems();
			try {
				mDataSource.loadItemsForSet(this, set, before, before + NUM_ITEMS_LOOKAHEAD);
			} catch (Throwable t) {
				Log.e(TAG, "Loading the items of " + set + " failed.", t);
			}
			final int after = set.getNumItems();
			synchronized (this) {
				// Any growth resets the attempt count. No growth marks the set complete until
				// refresh or setCurrentSet clears the mark.
				if (after > before) {
					set.mLoadAttempts = 0;
					progress = true;
				} else {
					set.mLoadComplete = true;
					set.mLoadAttempts++;
				}
			}
		}
		return progress;
	}

	private void notifyChanged() {
		// Nothing is sent after shutdown. The listener runs on whichever thread made the change.
		if (!mStopped && mListener != null) {
			mListener.onFeedChanged(this);
		}
	}

	private synchronized void wake() {
		mWakeRequested = true;
		notifyAll();
	}

	/**
	 * The DataSource has more: every set is asked for its items again.
	 */
	public void refresh() {
		// The copy is taken before entering the feed's monitor, so the set-list lock and the feed
		// lock are never held together here.
		final ArrayList<MediaSet> sets = getMediaSets();
		synchronized (this) {
			for (MediaSet set : sets) {
				set.mLoadAttempts = 0;
				set.mLoadComplete = false;
			}
			wake();
		}
	}

	/**
	 * A copy of the sets in their order.
	 */
	public ArrayList<MediaSet> getMediaSets() {
		synchronized (mMediaSets) {
			return new ArrayList<MediaSet>(mMediaSets);
		}
	}

	public int getNumMediaSets() {
		synchronized (mMediaSets) {
			return mMediaSets.size();
		}
	}

	/**
	 * Returns null if there is no set with that id.
	 */
	public MediaSet getMediaSet(long setId) {
		synchronized (mMediaSets) {
			for (int i = 0, n = mMediaSets.size(); i < n; ++i) {
				final MediaSet set = mMediaSets.get(i);
				if (set.mId == setId) {
					return set;
				}
			}
		}
		return null;
	}

	/**
	 * Ids are not checked for duplicates. A second call with the same id adds a second set, and
	 * getMediaSet returns the first one.
	 */
	public MediaSet addMediaSet(long setId, DataSource dataSource) {
		final MediaSet set = new MediaSet(setId, dataSource);
		synchronized (mMediaSets) {
			mMediaSets.add(set);
		}
		// Wakes the loader, so the new set's items load even if the loader was idle.
		wake();
		return set;
	}

	/**
	 * Puts a new empty set in the place of the one with that id (keeping its name), so that its
	 * items load again. Added at the end if there was none.
	 */
	public MediaSet replaceMediaSet(long setId, DataSource dataSource) {
		final MediaSet set = new MediaSet(setId, dataSource);
		MediaSet old = null;
		synchronized (mMediaSets) {
			for (int i = 0, n = mMediaSets.size(); i < n; ++i) {
				if (mMediaSets.get(i).mId == setId) {
					old = mMediaSets.get(i);
					// Put at the same position, so the order of the sets stays as it was.
					mMediaSets.set(i, set);
					break;
				}
			}
			if (old == null) {
				mMediaSets.add(set);
			}
		}
		// The new set starts with no items and cleared bookkeeping, so the loader loads it again
		// from index 0.
		if (old != null) {
			set.mName = old.mName;
			set.mPicasaAlbumId = old.mPicasaAlbumId;
			set.mHasImages = old.mHasImages;
			set.mHasVideos = old.mHasVideos;
			// A set that was open stays open across the replacement.
			if (mCurrentSet == old) {
				mCurrentSet = set;
			}
		}
		wake();
		return set;
	}

	/**
	 * Removes the set; null or a set not in the feed is ignored.
	 */
	public void removeMediaSet(MediaSet set) {
		if (set == null) {
			return;
		}
		final boolean removed;
		synchronized (mMediaSets) {
			removed = mMediaSets.remove(set);
		}
		// The set is closed even if it was not in the list.
		if (mCurrentSet == set) {
			mCurrentSet = null;
		}
		if (removed) {
			wake();
		}
	}

	/**
	 * The set the grid has open, or null.
	 */
	public MediaSet getCurrentSet() {
		return mCurrentSet;
	}

	/**
	 * Opens a set: its items are loaded first, and asked for again even if earlier calls gave
	 * nothing.
	 */
	public void setCurrentSet(MediaSet set) {
		// Set before the reset, so the next pass already puts this set first.
		mCurrentSet = set;
		if (set != null) {
			synchronized (this) {
				set.mLoadAttempts = 0;
				set.mLoadComplete = false;
				wake();
			}
		}
	}

	public void addItemToMediaSet(MediaItem item, MediaSet set) {
		// The parent link is set first, because MediaBucketList finds an item's bucket through it.
		item.mParentMediaSet = set;
		set.addItem(item);
	}

	/**
	 * Runs an operation on the buckets on a worker thread. A delete takes the items (or whole
	 * sets) out of the feed before the DataSource deletes them, so set counts follow at once.
	 */
	public void performOperation(final int operation, final ArrayList<MediaBucket> buckets,
			final Object data) {
		// Runs off the caller's thread and reads buckets there, so the caller must not change the
		// list after this call.
		new Thread("MediaFeed operation") {
			@Override
			public void run() {
				if (operation == OPERATION_DELETE) {
					for (MediaBucket bucket : buckets) {
						// A bucket without a set is skipped here but is still passed to the
						// DataSource.
						if (bucket.mediaSet == null) {
							continue;
						}
						if (bucket.mediaItems == null) {
							// A whole-set bucket removes the set from the feed, and closes it if
							// it was open.
							removeMediaSet(bucket.mediaSet);
						} else {
							for (MediaItem item : bucket.mediaItems) {
								bucket.mediaSet.removeItem(item);
							}
						}
					}
				}
				try {
					// Called after the local removal, and a failure is only logged, so the items
					// stay out of the feed either way.
					mDataSource.performOperation(operation, buckets, data);
				} catch (Throwable t) {
					Log.e(TAG, "Operation " + operation + " failed.", t);
				}
				// The listener is told on this operation thread, not on the loader's thread.
				notifyChanged();
			}
		}.start();
	}
}
