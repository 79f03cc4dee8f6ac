/*
 * Holds the gallery's navigation as three states (the set list, one set's grid, one fullscreen
 * item) and turns touches into state changes, selection, slideshow steps and requests for more
 * data. The feed is the source of truth: its listener callback is re-posted to the main thread,
 * where the indices are clamped, a set that vanished is left and a pending set is opened. setState
 * is the only place that changes mState, and it also resets the zoom, the slideshow and the paging
 * marker; openSet, tapGesture, startSlideshow and onBackPressed all go through it. Each change
 * ends in requestRender, which does nothing until generate has supplied the RenderView.
 */
package com.velrelor.wallpapers.layer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velrelor.wallpapers.datasource.DataSource;
import com.velrelor.wallpapers.datasource.SavedWallpaperDataSource;
import com.velrelor.wallpapers.datasource.pattaya.PattayaDataSource;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.struct.MediaBucket;
import com.velrelor.wallpapers.struct.MediaBucketList;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;

import java.util.ArrayList;

/**
 * The gallery's grid: the sets of the feed (state 0), the items of the open set (state 1) or one
 * item fullscreen (state 2), with the selection, the slideshow and the zoom. Nothing is drawn; the
 * grid is laid out as square slots only to map taps to items. It keeps its HudLayer told of the
 * state, the selection and the fullscreen item, and asks the DataSource for more when the items
 * near the end are reached. Runs on the main thread; the feed's changes are posted to it.
 */
public final class GridLayer extends Layer implements MediaFeed.Listener {
	public static final int STATE_MEDIA_SETS = 0;
	public static final int STATE_GRID_VIEW = 1;
	public static final int STATE_FULL_SCREEN = 2;

	/** Side of a grid slot, in density units. */
	private static final float SLOT_SIZE = 100f;
	/** Moves shorter than this, in density units, are taps. */
	private static final float TOUCH_SLOP = 16f;
	public static final long SLIDESHOW_INTERVAL_MS = 3000L;
	private static final float ZOOM_STEP = 1.5f;
	private static final float MAX_ZOOM = 4f;
	/** Items (or albums) asked for each time the end is near. */
	private static final int WALLPAPER_PAGE_SIZE = 60;
	private static final int ALBUM_PAGE_SIZE = 12;

	private final Context mContext;
	/**
	 * Tied to the main looper: feed changes and slideshow steps both run on the UI thread, so the
	 * fields below need no locking.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HudLayer mHud;
	/**
	 * The selected sets and items; cleared by a new data source and by deselectAll, and reported
	 * to the HUD by selectionChanged.
	 */
	private final MediaBucketList mSelectedBucketList = new MediaBucketList();
	/**
	 * Captured in generate; while it is null, requestRender does nothing.
	 */
	private RenderView mView;
	private DataSource mDataSource;
	private MediaFeed mFeed;
	private int mState = STATE_MEDIA_SETS;
	/** The set in focus (state 0) or open (states 1 and 2). */
	private int mSetIndex;
	/** The item in focus in the open set, the one shown in fullscreen. */
	private int mItemIndex;
	/** The first slot shown in the grid. */
	private int mScrollIndex;
	private float mZoomValue = 1f;
	private boolean mSlideshowMode;
	/**
	 * Frames still owed from markDirty; update spends one per call.
	 */
	private int mFramesDirty;
	/** The count at which more was last asked for, so it is asked once per count. */
	private int mLastDesiredCount = -1;
	/**
	 * Written by openSetWhenLoaded; mHasPendingSet says whether the id is still waiting, since any
	 * long value is a valid id.
	 */
	private long mPendingSetId;
	private boolean mHasPendingSet;
	/**
	 * Where the current touch went down, used on ACTION_UP to tell a tap from a swipe.
	 */
	private float mDownX;
	private float mDownY;

	private final Runnable mSlideshowStep = new Runnable() {
		@Override
		public void run() {
			// Does nothing if the slideshow ended or fullscreen was left after this step was
			// queued.
			if (!mSlideshowMode || mState != STATE_FULL_SCREEN) {
				return;
			}
			final MediaSet set = currentSet();
			final int numItems = set == null ? 0 : set.getNumItems();
			if (numItems == 0) {
				stopSlideshow();
				return;
			}
			// Wraps after the last item, e.g. with 5 items index 4 goes to 0; it then queues
			// itself again, so the loop runs until stopSlideshow removes it.
			showItem(mItemIndex + 1 < numItems ? mItemIndex + 1 : 0);
			mHandler.postDelayed(this, SLIDESHOW_INTERVAL_MS);
		}
	};

	public GridLayer(Context context) {
		mContext = context;
		// The HUD is owned by this layer: created here, sized in onSizeChanged and added to the
		// frame lists in generate.
		mHud = new HudLayer(context);
		mHud.setGridLayer(this);
		mHud.reset();
	}

	public HudLayer getHud() {
		return mHud;
	}

	public MediaFeed getFeed() {
		return mFeed;
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Shows a new feed from its first set: the selection, slideshow and zoom are dropped and the
	 * HUD gets the DataSource's menus.
	 */
	public void setDataSource(DataSource dataSource, MediaFeed feed) {
		// Stopped before the feed is replaced, so a queued step cannot advance through the new
		// feed.
		stopSlideshow();
		mSelectedBucketList.clear();
		if (mHud.getMode() == HudLayer.MODE_SELECT) {
			mHud.cancelSelection();
		}
		mDataSource = dataSource;
		mFeed = feed;
		mState = STATE_MEDIA_SETS;
		mSetIndex = 0;
		mItemIndex = 0;
		mScrollIndex = 0;
		mZoomValue = 1f;
		// -1 matches no item count, so the first checkDesireMore after the switch may ask for a
		// page.
		mLastDesiredCount = -1;
		// An open still pending on the old feed is dropped.
		mHasPendingSet = false;
		// The new source starts in state 0, with the HUD fully shown and not hiding by itself.
		mHud.autoHide(false);
		mHud.reset();
		mHud.onDataSourceChanged(dataSource);
		mHud.onGridStateChanged();
		mHud.setAlpha(1f);
		mHud.updateNumItemsSelected(0);
		updateLabels();
		requestRender();
	}

	/**
	 * Opens the set with this id as soon as the feed has it.
	 */
	public void openSetWhenLoaded(long setId) {
		// The id is kept until a feed change lists that set; the call below covers a feed that
		// already has it.
		mPendingSetId = setId;
		mHasPendingSet = true;
		onFeedChangedOnMain();
	}

	@Override
	public void onFeedChanged(final MediaFeed feed) {
		// Re-posted to the main looper from whatever thread the feed calls on; a callback from a
		// feed that has since been replaced fails the identity check and is dropped.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (feed == mFeed) {
					onFeedChangedOnMain();
				}
			}
		});
	}

	private void onFeedChangedOnMain() {
		if (mFeed == null) {
			return;
		}
		final ArrayList<MediaSet> sets = mFeed.getMediaSets();
		// Opens the pending set the first time it appears; until then the flag stays set and every
		// change looks again.
		if (mHasPendingSet) {
			for (int i = 0, n = sets.size(); i < n; ++i) {
				if (sets.get(i).mId == mPendingSetId) {
					mHasPendingSet = false;
					openSet(i);
					break;
				}
			}
		}
		if (mState != STATE_MEDIA_SETS) {
			final MediaSet set = mFeed.getCurrentSet();
			// The feed dropped the open set, or no longer has one, so the view falls back to the
			// set list at its first entry.
			if (set == null || !sets.contains(set)) {
				// The open set is gone.
				mSetIndex = 0;
				setState(STATE_MEDIA_SETS);
			} else {
				// The set may have moved in the list, so its index is looked up again by identity.
				mSetIndex = sets.indexOf(set);
				final int numItems = set.getNumItems();
				// Clamps focus to the shortened set, e.g. from 10 items down to 7 moves index 9 to
				// 6; an empty set gives 0.
				if (mItemIndex >= numItems) {
					mItemIndex = Math.max(0, numItems - 1);
				}
				// Fullscreen has nothing to show in an empty set, so the view drops back to the
				// grid.
				if (mState == STATE_FULL_SCREEN && numItems == 0) {
					setState(STATE_GRID_VIEW);
				}
			}
		} else if (mSetIndex >= sets.size()) {
			// In state 0 the focused set is clamped the same way, e.g. with 3 sets left, focus 5
			// moves to 2.
			mSetIndex = Math.max(0, sets.size() - 1);
		}
		// After a page arrives the count no longer equals mLastDesiredCount, so checkDesireMore
		// asks again if the end is still near.
		mHud.setFeed(mFeed, numSlots(), true);
		updateLabels();
		checkDesireMore();
		requestRender();
	}

	private MediaSet currentSet() {
		return mFeed == null ? null : mFeed.getCurrentSet();
	}

	/**
	 * The item in focus of the open set (the fullscreen one in state 2), or null.
	 */
	public MediaItem getCurrentItem() {
		final MediaSet set = currentSet();
		// No item has focus in state 0, even though mItemIndex keeps its old value.
		return (set == null || mState == STATE_MEDIA_SETS) ? null : set.getItem(mItemIndex);
	}

	public int getCurrentItemIndex() {
		return mItemIndex;
	}

	/**
	 * Sets in state 0, items of the open set otherwise.
	 */
	private int numSlots() {
		if (mFeed == null) {
			return 0;
		}
		if (mState == STATE_MEDIA_SETS) {
			return mFeed.getNumMediaSets();
		}
		final MediaSet set = currentSet();
		return set == null ? 0 : set.getNumItems();
	}

	private void setState(int state) {
		// Same state: only the labels are refreshed, and nothing is reset.
		if (mState == state) {
			updateLabels();
			return;
		}
		// Leaving fullscreen ends the slideshow and resets the zoom, so neither carries over into
		// the grid.
		if (mState == STATE_FULL_SCREEN) {
			stopSlideshow();
			mZoomValue = 1f;
		}
		mState = state;
		if (state == STATE_MEDIA_SETS && mFeed != null) {
			// Going back to the set list clears the feed's current set, so currentSet then returns
			// null.
			mFeed.setCurrentSet(null);
		}
		// numSlots counts different things in each state, so paging is allowed to ask again.
		mLastDesiredCount = -1;
		// The HUD hides by itself only in fullscreen.
		mHud.autoHide(state == STATE_FULL_SCREEN);
		mHud.onGridStateChanged();
		mHud.setAlpha(1f);
		updateLabels();
		checkDesireMore();
		requestRender();
	}

	/**
	 * The path bar shows the feed's title in state 0, the open set's name in state 1, and the
	 * item's position "i/N" in fullscreen.
	 */
	private void updateLabels() {
		final PathBarLayer pathBar = mHud.getPathBar();
		switch (mState) {
		case STATE_MEDIA_SETS:
			pathBar.changeLabel(rootLabel());
			break;
		case STATE_GRID_VIEW:
			final MediaSet set = currentSet();
			pathBar.changeLabel(set == null ? "" : set.mName);
			break;
		default:
			final MediaSet fullscreenSet = currentSet();
			final MediaItem item = getCurrentItem();
			if (item != null) {
				// Fullscreen leaves the path bar text alone; the HUD gets the item and its 1-based
				// position, e.g. index 0 of 12 items shows as 1/12.
				mHud.fullscreenSelectionChanged(item, mItemIndex + 1, fullscreenSet.getNumItems());
			}
			break;
		}
	}

	private String rootLabel() {
		if (mDataSource instanceof SavedWallpaperDataSource) {
			return mContext.getString(R.string.btn_saved_wallpapers);
		}
		if (isSpecialAlbums()) {
			// isSpecialAlbums holds only for a PattayaDataSource, so the cast cannot fail; an
			// options value of "recent" picks recent albums, and anything else picks popular ones.
			final String options = ((PattayaDataSource) mDataSource).getOptions();
			return mContext.getString("recent".equals(options) ? R.string.recent_albums
					: R.string.popular_albums);
		}
		return mContext.getString(R.string.app_name);
	}

	private void openSet(int index) {
		final ArrayList<MediaSet> sets = mFeed.getMediaSets();
		// Out-of-range indices are ignored, e.g. an old mSetIndex after the set list emptied.
		if (index < 0 || index >= sets.size()) {
			return;
		}
		mSetIndex = index;
		mItemIndex = 0;
		mScrollIndex = 0;
		mFeed.setCurrentSet(sets.get(index));
		// Already in the grid, only the labels need refreshing; coming from another state,
		// setState also resets the zoom, the slideshow and paging.
		if (mState == STATE_GRID_VIEW) {
			updateLabels();
		} else {
			setState(STATE_GRID_VIEW);
		}
	}

	/**
	 * Opens the first set in the grid, when the sets are still shown.
	 */
	public void changeToGrid() {
		if (mFeed != null && mState == STATE_MEDIA_SETS && mFeed.getNumMediaSets() > 0) {
			openSet(mSetIndex);
		}
	}

	/**
	 * A tap on slot index (a set in state 0, an item in state 1; in fullscreen the item shown). It
	 * opens the set or shows the item fullscreen; in selection mode, or on a long press, it
	 * selects or deselects instead. In fullscreen it shows or hides the HUD, and it ends a
	 * slideshow.
	 */
	public void tapGesture(int index, boolean longPress) {
		if (mFeed == null) {
			return;
		}
		// A tap during a slideshow only stops it and shows the HUD; it does not select or open
		// anything.
		if (mSlideshowMode) {
			stopSlideshow();
			mHud.setAlpha(1f);
			return;
		}
		final boolean selectMode = mHud.getMode() == HudLayer.MODE_SELECT;
		switch (mState) {
		case STATE_MEDIA_SETS: {
			final ArrayList<MediaSet> sets = mFeed.getMediaSets();
			if (index < 0 || index >= sets.size()) {
				return;
			}
			// A long press enters selection mode, and once in it every tap toggles; the set also
			// takes focus, which pickCurrenctSelection and startSlideshow then use.
			if (longPress || selectMode) {
				mSetIndex = index;
				if (!selectMode) {
					enterSelectionMode();
				}
				final MediaSet set = sets.get(index);
				if (mSelectedBucketList.isSetSelected(set)) {
					mSelectedBucketList.removeSet(set);
				} else {
					mSelectedBucketList.addSet(set);
				}
				selectionChanged();
			} else {
				openSet(index);
			}
			break;
		}
		case STATE_GRID_VIEW: {
			final MediaSet set = currentSet();
			// In state 1 the index is an item of the open set; a null item ends the tap without a
			// render.
			final MediaItem item = set == null ? null : set.getItem(index);
			if (item == null) {
				return;
			}
			// Focus moves to the tapped item in both branches, so fullscreen opens on that item.
			mItemIndex = index;
			if (longPress || selectMode) {
				if (!selectMode) {
					enterSelectionMode();
				}
				toggleItemSelection(item);
			} else {
				setState(STATE_FULL_SCREEN);
			}
			break;
		}
		default: {
			if (selectMode) {
				final MediaItem item = getCurrentItem();
				if (item != null) {
					toggleItemSelection(item);
				}
			} else {
				// Outside selection mode, a fullscreen tap toggles the HUD between fully shown and
				// hidden.
				mHud.setAlpha(mHud.getAlpha() == 1f ? 0f : 1f);
			}
			break;
		}
		}
		requestRender();
	}

	private void toggleItemSelection(MediaItem item) {
		if (mSelectedBucketList.isItemSelected(item)) {
			mSelectedBucketList.removeItem(item);
		} else {
			mSelectedBucketList.addItem(item);
		}
		selectionChanged();
	}

	private void selectionChanged() {
		// Every change to the selection updates the count and recomputes the bottom menu.
		mHud.updateNumItemsSelected(mSelectedBucketList.size());
		mHud.computeBottomMenu();
		requestRender();
	}

	/**
	 * Shows the item at index of the open set fullscreen.
	 */
	private void showItem(int index) {
		final MediaSet set = currentSet();
		// The zoom is reset for the new item, and paging is checked again because in fullscreen
		// the item index itself is what nears the end.
		final MediaItem item = set == null ? null : set.getItem(index);
		if (item == null) {
			return;
		}
		mItemIndex = index;
		mZoomValue = 1f;
		mHud.fullscreenSelectionChanged(item, index + 1, set.getNumItems());
		checkDesireMore();
		requestRender();
	}

	/**
	 * Scrolls the grid so that its first shown slot is the row of index.
	 */
	public void scrollToIndex(int index) {
		final int count = numSlots();
		final int columns = columns();
		// Clamps to the slots that exist and rounds down to the start of a row: with 4 columns and
		// 30 slots, index 13 becomes 12, and index 50 becomes 29 and then 28; with no slots it
		// becomes 0.
		int scrollIndex = Math.max(0, Math.min(index, count - 1));
		scrollIndex -= scrollIndex % columns;
		if (scrollIndex != mScrollIndex) {
			mScrollIndex = scrollIndex;
			// A new scroll position lets paging ask again even if the count has not changed.
			mLastDesiredCount = -1;
		}
		checkDesireMore();
		requestRender();
	}

	private float slotSize() {
		// PIXEL_DENSITY is used only when it is positive, so a slot is 100 px before the density
		// is known and 200 px at density 2.
		return SLOT_SIZE * (Gallery.PIXEL_DENSITY > 0 ? Gallery.PIXEL_DENSITY : 1f);
	}

	private int columns() {
		// There is always at least one column: a 150 px wide layer with 200 px slots still gets 1.
		return Math.max(1, (int) (mWidth / slotSize()));
	}

	private int visibleSlots() {
		// Rows are rounded up so that a partly visible bottom row counts: a height of 450 with 200
		// px slots gives 3 rows.
		return columns() * Math.max(1, (int) Math.ceil(mHeight / slotSize()));
	}

	private int slotAt(float x, float y) {
		final float slot = slotSize();
		// The point is made relative to the layer's origin; a point outside the columns or past
		// the last slot gives -1, e.g. with 3 columns and scroll 6, row 1 and column 2 give 6 + 3
		// + 2 = 11.
		final int column = (int) ((x - mX) / slot);
		final int row = (int) ((y - mY) / slot);
		if (column < 0 || row < 0 || column >= columns()) {
			return -1;
		}
		final int index = mScrollIndex + row * columns() + column;
		return index < numSlots() ? index : -1;
	}

	/**
	 * Asks the DataSource for another page when the last shown slot (or the fullscreen item) is
	 * near the end: for online albums while the albums are shown, otherwise in the open set.
	 */
	private void checkDesireMore() {
		if (mDataSource == null || mFeed == null) {
			return;
		}
		final int threshold;
		final int pageSize;
		// Online albums load more only in the set list and never inside an album; every other
		// source loads more inside the open set and never in state 0.
		if (isSpecialAlbums()) {
			if (mState != STATE_MEDIA_SETS) {
				return;
			}
			threshold = PattayaDataSource.PRELOAD_ALBUM_THREDHOLD;
			pageSize = ALBUM_PAGE_SIZE;
		} else {
			if (mState == STATE_MEDIA_SETS) {
				return;
			}
			threshold = PattayaDataSource.PRELOAD_WALLPAPER_THREDHOLD;
			pageSize = WALLPAPER_PAGE_SIZE;
		}
		final int count = numSlots();
		// In fullscreen the shown item counts as the last one seen; in the grid it is the last
		// slot on screen, e.g. scroll 12 with 20 visible slots gives 31.
		final int last = (mState == STATE_FULL_SCREEN) ? mItemIndex
				: mScrollIndex + visibleSlots() - 1;
		// Asks at most once per item count, e.g. with a threshold of 10 and 40 items, reaching
		// index 30 asks for a page, and further moves do nothing until the count grows or the
		// marker is reset to -1.
		if (count > 0 && last >= count - threshold && count != mLastDesiredCount) {
			mLastDesiredCount = count;
			mDataSource.desireMore(pageSize);
		}
	}

	private PattayaDataSource onlineSource() {
		return (mDataSource instanceof PattayaDataSource) ? (PattayaDataSource) mDataSource : null;
	}

	/**
	 * Online albums: the sets are the server's albums.
	 */
	public boolean isSpecialAlbums() {
		final PattayaDataSource source = onlineSource();
		// Any scope other than "wallpaper", a null scope included, counts as albums.
		return source != null && !"wallpaper".equals(source.getScope());
	}

	/**
	 * Online wallpapers: one set of the server's wallpapers (a search too).
	 */
	public boolean isSpecialWallpapers() {
		final PattayaDataSource source = onlineSource();
		return source != null && "wallpaper".equals(source.getScope());
	}

	public boolean isSearchMode() {
		final PattayaDataSource source = onlineSource();
		return source != null && source.isSearch();
	}

	public boolean isInAlbumMode() {
		return isSpecialAlbums();
	}

	/**
	 * True when the gallery was opened on one file (a data Uri): nothing is offered for delete.
	 */
	public boolean noDeleteMode() {
		// Only an Activity context has an intent to inspect; any other context gives false.
		final Intent intent = (mContext instanceof Activity) ? ((Activity) mContext).getIntent()
				: null;
		return intent != null && intent.getData() != null;
	}

	public void enterSelectionMode() {
		stopSlideshow();
		mHud.enterSelectionMode();
		// Entering selection mode from fullscreen preselects the item shown.
		if (mState == STATE_FULL_SCREEN) {
			final MediaItem item = getCurrentItem();
			if (item != null) {
				mSelectedBucketList.addItem(item);
			}
		}
		selectionChanged();
	}

	/**
	 * Selects the item in focus (the fullscreen one, or the focused set in state 0). In the grid
	 * an existing selection is kept.
	 */
	public void pickCurrenctSelection() {
		// In states 0 and 1 an existing selection is kept; in fullscreen it is replaced by the
		// item shown.
		if (mState != STATE_FULL_SCREEN && !mSelectedBucketList.isEmpty()) {
			return;
		}
		mSelectedBucketList.clear();
		if (mState == STATE_MEDIA_SETS) {
			// Without a feed, the empty list fails the bounds check, so nothing is selected.
			final ArrayList<MediaSet> sets = mFeed == null ? new ArrayList<MediaSet>()
					: mFeed.getMediaSets();
			if (mSetIndex < sets.size()) {
				mSelectedBucketList.addSet(sets.get(mSetIndex));
			}
		} else {
			final MediaItem item = getCurrentItem();
			if (item != null) {
				mSelectedBucketList.addItem(item);
			}
		}
		selectionChanged();
	}

	/**
	 * A copy of the selection.
	 */
	public ArrayList<MediaBucket> getSelectedBuckets() {
		return mSelectedBucketList.get();
	}

	/**
	 * Selects every set (state 0) or every item of the open set, entering selection mode.
	 */
	public void selectAll() {
		if (mFeed == null) {
			return;
		}
		// Selection mode is entered only if needed, so an existing selection is added to, not
		// cleared.
		if (mHud.getMode() != HudLayer.MODE_SELECT) {
			enterSelectionMode();
		}
		if (mState == STATE_MEDIA_SETS) {
			for (MediaSet set : mFeed.getMediaSets()) {
				mSelectedBucketList.addSet(set);
			}
		} else {
			final MediaSet set = currentSet();
			final int numItems = set == null ? 0 : set.getNumItems();
			for (int i = 0; i < numItems; ++i) {
				final MediaItem item = set.getItem(i);
				// Null items are skipped.
				if (item != null) {
					mSelectedBucketList.addItem(item);
				}
			}
		}
		selectionChanged();
	}

	/**
	 * Drops the selection and leaves selection mode.
	 */
	public void deselectAll() {
		mSelectedBucketList.clear();
		if (mHud.getMode() == HudLayer.MODE_SELECT) {
			mHud.cancelSelection();
		}
		selectionChanged();
	}

	/**
	 * Drops the selection, or leaves selection mode when nothing is selected.
	 */
	public void deselectOrCancelSelectMode() {
		// Cancels in two steps: the first call with something selected only clears it, and the
		// next call, with nothing selected, leaves selection mode.
		if (mSelectedBucketList.isEmpty()) {
			deselectAll();
		} else {
			mSelectedBucketList.clear();
			selectionChanged();
		}
	}

	/**
	 * Deletes the selected items (or sets) through the feed and the DataSource, and leaves
	 * selection mode.
	 */
	public void deleteSelection() {
		// The copy is taken before deselectAll empties the list, so the delete still gets the
		// buckets.
		final ArrayList<MediaBucket> buckets = getSelectedBuckets();
		deselectAll();
		if (mFeed != null && !buckets.isEmpty()) {
			// Nothing is deleted here directly; the feed carries out the operation.
			mFeed.performOperation(MediaFeed.OPERATION_DELETE, buckets, null);
		}
	}

	/**
	 * Shows the open set's items fullscreen one after another, every SLIDESHOW_INTERVAL_MS, from
	 * the item in focus and round again, until a tap.
	 */
	public void startSlideshow() {
		if (mFeed == null) {
			return;
		}
		if (mHud.getMode() == HudLayer.MODE_SELECT) {
			// A running selection is dropped before the show starts.
			deselectAll();
		}
		if (mState == STATE_MEDIA_SETS) {
			// From the set list, the focused set is opened first.
			openSet(mSetIndex);
		}
		final MediaSet set = currentSet();
		if (set == null || set.getNumItems() == 0) {
			return;
		}
		// A focus left past the end restarts the show from the first item.
		if (mItemIndex >= set.getNumItems()) {
			mItemIndex = 0;
		}
		setState(STATE_FULL_SCREEN);
		mSlideshowMode = true;
		mHud.setAlpha(0f);
		// Removing any queued step first keeps a restart from running two steps per interval; the
		// first change comes one interval after the start.
		mHandler.removeCallbacks(mSlideshowStep);
		mHandler.postDelayed(mSlideshowStep, SLIDESHOW_INTERVAL_MS);
	}

	public boolean isSlideshowRunning() {
		return mSlideshowMode;
	}

	private void stopSlideshow() {
		mSlideshowMode = false;
		mHandler.removeCallbacks(mSlideshowStep);
	}

	/**
	 * The zoom of the fullscreen item; 1 is the whole item.
	 */
	public float getZoomValue() {
		return mZoomValue;
	}

	public void zoomInToSelectedItem() {
		if (mState == STATE_FULL_SCREEN) {
			// Each step multiplies the zoom by 1.5, capped at 4: 1, 1.5, 2.25, 3.375, then 4.
			mZoomValue = Math.min(mZoomValue * ZOOM_STEP, MAX_ZOOM);
			requestRender();
		}
	}

	public void zoomOutFromSelectedItem() {
		if (mState == STATE_FULL_SCREEN) {
			// Each step divides by 1.5 and never goes below 1: from 4 it goes 2.67, 1.78, 1.19,
			// then 1.
			mZoomValue = Math.max(mZoomValue / ZOOM_STEP, 1f);
			requestRender();
		}
	}

	/**
	 * Asks for numFrames more frames.
	 */
	public void markDirty(int numFrames) {
		// Keeps the larger request, so a shorter one never cuts an outstanding one short: owing 5
		// frames and asked for 2 still leaves 5.
		mFramesDirty = Math.max(mFramesDirty, numFrames);
		requestRender();
	}

	/**
	 * Back: ends the slideshow, then selection mode, then leaves fullscreen, then the open set
	 * (where there is more than one set). False when there is nothing to go back from.
	 */
	public boolean onBackPressed() {
		if (mSlideshowMode) {
			stopSlideshow();
			mHud.setAlpha(1f);
			return true;
		}
		if (mHud.getMode() == HudLayer.MODE_SELECT) {
			deselectAll();
			return true;
		}
		if (mState == STATE_FULL_SCREEN) {
			setState(STATE_GRID_VIEW);
			return true;
		}
		// With a single set, and a source that is neither online albums nor saved wallpapers, the
		// grid is the top level, so Back is left to the caller.
		if (mState == STATE_GRID_VIEW && mFeed != null
				&& (mFeed.getNumMediaSets() > 1 || isSpecialAlbums()
						|| mDataSource instanceof SavedWallpaperDataSource)) {
			setState(STATE_MEDIA_SETS);
			return true;
		}
		return false;
	}

	/**
	 * Stops what runs on timers, as the gallery pauses.
	 */
	public void onPause() {
		if (mSlideshowMode) {
			stopSlideshow();
			mHud.setAlpha(1f);
		}
	}

	private void requestRender() {
		if (mView != null) {
			mView.requestRender();
		}
	}

	@Override
	protected void onSizeChanged() {
		// The HUD covers the same area as the grid.
		mHud.setSize(mWidth, mHeight);
	}

	@Override
	public boolean update(RenderView view, float frameInterval) {
		// Returning true asks for another frame; owed frames are spent first.
		if (mFramesDirty > 0) {
			--mFramesDirty;
			return true;
		}
		// Frames go on while the fullscreen HUD shows, so that its auto-hide counts down.
		return mState == STATE_FULL_SCREEN && mHud.getAlpha() == 1f && mHud.getMode() != HudLayer.MODE_SELECT;
	}

	@Override
	public void generate(RenderView view, RenderView.Lists lists) {
		mView = view;
		// Registered for drawing, hit tests and updates each time the frame lists are built; the
		// HUD then adds its own layers.
		lists.opaqueList.add(this);
		lists.hitTestList.add(this);
		lists.updateList.add(this);
		mHud.generate(view, lists);
	}

	/**
	 * A tap goes to tapGesture (a long one as a long press); in fullscreen a sideways swipe shows
	 * the next or previous item, in the grid an up or down swipe scrolls a screen. The
	 * DataSource's InputIntercepter sees the touch first.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDataSource != null) {
			final InputIntercepter intercepter = mDataSource.getInputInterceptor();
			// When the interceptor returns true, the grid ignores the event entirely, including a
			// down position.
			if (intercepter != null && intercepter.onTouchEvent(this, event)) {
				return true;
			}
		}
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			break;
		case MotionEvent.ACTION_UP:
			final float dx = x - mDownX;
			final float dy = y - mDownY;
			final float slop = TOUCH_SLOP * (Gallery.PIXEL_DENSITY > 0 ? Gallery.PIXEL_DENSITY : 1f);
			if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
				// A long press is judged by its length at release, not by a timer: nothing happens
				// until the finger lifts, however long it is held.
				final boolean longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration
						.getLongPressTimeout();
				// In fullscreen or during a slideshow, a tap anywhere means the item shown.
				if (mState == STATE_FULL_SCREEN || mSlideshowMode) {
					tapGesture(mItemIndex, longPress);
				} else {
					final int slot = slotAt(x, y);
					if (slot >= 0) {
						tapGesture(slot, longPress);
					}
				}
			} else if (mState == STATE_FULL_SCREEN) {
				// Only mostly sideways swipes count: leftward (dx < 0) shows the next item and
				// rightward the previous one; a vertical swipe in fullscreen does nothing.
				if (Math.abs(dx) > Math.abs(dy)) {
					stopSlideshow();
					showItem(dx < 0 ? mItemIndex + 1 : mItemIndex - 1);
				}
			} else if (Math.abs(dy) > Math.abs(dx)) {
				// An upward swipe (dy < 0) scrolls one screen forward and a downward one back;
				// scrollToIndex clamps and aligns the result to a row.
				scrollToIndex(mScrollIndex + (dy < 0 ? visibleSlots() : -visibleSlots()));
			}
			break;
		}
		// Every touch is consumed, including the moves and cancels that the switch ignores.
		return true;
	}
}
