/*
 * Keeps and lays out the gallery's heads-up overlay: a time bar, a path bar, three image buttons
 * and three menu bars, which generate() registers with the render view every frame. The layer's
 * target alpha is set through setAlpha() and eased in update(). It drives auto-hide after five
 * time units at full opacity. In full-screen state it also decides whether the full-screen menu,
 * the zoom buttons and the Gallery activity's ads are visible. A MenuBuilder supplied by the data
 * source fills the menus and is told about grid state changes, selection mode and view updates.
 * Button and menu runnables act on the attached GridLayer to zoom, start a slideshow, set a
 * wallpaper, or build a share intent and offer matching apps in a dialog.
 */
package com.velrelor.wallpapers.layer;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.velrelor.services.CacheManager;
import com.velrelor.services.VelrelorService;
import com.velrelor.services.FlikierTracker;
import com.velrelor.util.Des;
import com.velrelor.util.FloatUtils;
import com.velrelor.views.ShareAdapter;
import com.velrelor.wallpapers.datasource.DataSource;
import com.velrelor.wallpapers.datasource.pattaya.PattayaDataSource;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.PattayaWallpaperSwitchingService;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.struct.MediaBucket;
import com.velrelor.wallpapers.struct.MediaBucketList;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;
import com.velrelor.wallpapers.texture.UriTexture;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

public final class HudLayer extends Layer {

	/**
	 * Message code that the share action posts so the handler rebuilds the share intent and shows
	 * the app chooser.
	 */
	protected static final int UPDATA_MENU = 1;
	private static final int ZOOM_IN_ICON = R.drawable.btn_hud_zoom_in_normal;
	private static final int ZOOM_IN_ICON_PRESSED = R.drawable.btn_hud_zoom_in_pressed;
	private static final int ZOOM_OUT_ICON = R.drawable.btn_hud_zoom_out_normal;
	private static final int ZOOM_OUT_ICON_PRESSED = R.drawable.btn_hud_zoom_out_pressed;
	public static final int MODE_NORMAL = 0;
	/**
	 * In select mode update() does not run the auto-hide timer, and setAlpha() keeps the
	 * full-screen menu hidden.
	 */
	public static final int MODE_SELECT = 1;
	private Context mContext;
	private PathBarLayer mPathBar;
	/**
	 * When true, update() fades the overlay to alpha 0 after it has stayed at alpha 1 for more
	 * than five accumulated frame intervals.
	 */
	private boolean mAutoHide;
	private float mAlpha;
	/**
	 * Displayed alpha, moved toward mAlpha each frame by update(); redraws continue until the two
	 * are equal.
	 */
	private float mAnimAlpha;
	/**
	 * Frame time summed while at full opacity; setAlpha() resets it to 0 when alpha becomes 1 and
	 * on every call in full-screen state.
	 */
	private float mTimeElapsedSinceFullOpacity;
	private TimeBar mTimeBar;
	private final ImageButton mTopRightButton = new ImageButton();
	private final ImageButton mZoomInButton = new ImageButton();
	private final ImageButton mZoomOutButton = new ImageButton();
	private final LoadingLayer mLoadingLayer = new LoadingLayer();

	private MenuBar mSelectionMenuTop;
	private MenuBar mSelectionMenuBottom;
	private MenuBar mFullscreenMenu;
	private MenuBuilder mBuilder;
	MenuBar.Menu mShareMenu;

	private GridLayer mGridLayer;

	/**
	 * Captured in generate() so setAlpha() can request a render; stays null until the first
	 * generate.
	 */
	private RenderView mView = null;
	private int mMode = MODE_NORMAL;
	/**
	 * Chooses between selection mode and picking the current item in the wallpaper action, and
	 * decides whether closeSelectionMenu() also closes the full-screen menu.
	 */
	private boolean mLocalData;
	/**
	 * Caption and position strings kept from the last full-screen selection so
	 * swapFullscreenLabel() can toggle between them.
	 */
	private String mCachedCaption;
	private String mCachedCurrentLabel;
	private String mCachedPosition;

	/**
	 * Zoom-in button action: records a tracker event, zooms the grid into its selected item, then
	 * marks the grid dirty so it redraws.
	 */
	final Runnable mZoomInButtonAction = new Runnable() {

		@Override
		public void run() {
			PattayaApplication.getTracker().trackEvent("Wallpaper Viewer",
					"Zoom in", "Button", 0);
			mGridLayer.zoomInToSelectedItem();
			mGridLayer.markDirty(1);

		}
	};

	final Runnable mZoomOutButtonAction = new Runnable() {

		@Override
		public void run() {
			PattayaApplication.getTracker().trackEvent("Wallpaper Viewer",
					"Zoom out", "Button", 0);
			if (mGridLayer != null) {
				mGridLayer.zoomOutFromSelectedItem();
				mGridLayer.markDirty(1);
			}
		}
	};

	/**
	 * Set-as-wallpaper action: takes the first selected item and either makes its whole album the
	 * wallpaper source or sets that single image as the system wallpaper.
	 */
	final Runnable mSetAsWallpaperAction = new Runnable() {

		@Override
		public void run() {
			GridLayer gridLayer = mGridLayer;
			final Gallery context = (Gallery) mContext;
			if (gridLayer != null) {
				// Local data goes through the grid's selection mode; otherwise the item currently
				// in view is picked as the selection.
				if (mLocalData) {
					gridLayer.enterSelectionMode();
				} else {
					gridLayer.pickCurrenctSelection();
				}

				final ArrayList<MediaBucket> buckets = gridLayer
						.getSelectedBuckets();
				final MediaItem item = MediaBucketList
						.getFirstItemSelection(buckets);
				if (item != null) {
					// The selection is cleared before acting, so the grid is left with nothing
					// selected whichever branch runs.
					gridLayer.deselectAll();

					PattayaApplication.getTracker().trackEvent(
							PattayaApplication.determineGACategory(gridLayer),
							"Set as Wallpaper", null, 0);

					// Only in the grid view of special albums is the album used instead of the
					// single image.
					if (gridLayer.isSpecialAlbums()
							&& GridLayer.STATE_GRID_VIEW == gridLayer.getState()) {

						final MediaSet mediaSet = item.mParentMediaSet;
						// An album id of -1 means the set has no album, so such an item does
						// nothing in this branch.
						if (null != mediaSet
								&& -1 != mediaSet.mPicasaAlbumId) {
							CacheManager cacheManager = CacheManager
									.getInstance();
							// An album already saved on disk is passed by its directory to the
							// switching service as a "local" source; an unsaved one makes the
							// Gallery ask the user to save it first.
							if (cacheManager.isAlbumSaved(
									(int) mediaSet.mId, mediaSet.mName)) {

								final Bundle args = new Bundle();
								File dir = cacheManager
										.getSavedAlbumDirectory(mediaSet.mName);
								String[] directorys = { dir.toString() };
								args.putStringArray("directorys", directorys);
								PattayaWallpaperSwitchingService.activeSource(
										context, "local", args);
								context.showToast(R.string.set_album_as_wallpaper_success);

							} else {

								context.showConfirmSaveAlbumDialog(
										(int) mediaSet.mId,
										mediaSet.mName);
							}

							// Records the album use whether or not the album was already saved.
							FlikierTracker.setAsAlbum((int)mediaSet.mId);
						}
					} else {
						// Decoding and setting the bitmap run on a new thread, not on the
						// caller's.
						new SetAsWallpaperThread(item).start();
					}

				}
			}

		}

	};

	/**
	 * Shows a progress dialog, decodes the item's content URI into a bitmap, and sets it as the
	 * system wallpaper. It then dismisses the dialog and shows a toast with the result.
	 */
	private final class SetAsWallpaperThread extends Thread {

		private final MediaItem mMediaItem;

		private SetAsWallpaperThread(MediaItem item) {
			this.mMediaItem = item;
		}

		Intent coinsIntent = new Intent(
				"com.tap.joy.coins");

		@Override
		public void run() {

			FlikierTracker.setAsWallpaper((int)mMediaItem.mId);
			WallpaperManager wpm = WallpaperManager.getInstance(mContext);
			final Gallery context = (Gallery) mContext;
			final int dialogId = context.showSetAsWallpaperDialog(this);
			// Starts as failure, so a null bitmap or any caught error ends with the failure toast.
			int message = R.string.set_as_wallpaper_failed;
			try {
				// Requests a 1024 by 1024 decode. OutOfMemoryError is caught below, so a failed
				// decode produces the failure message instead of ending the thread with an error.
				Bitmap bitmap = UriTexture.createFromUri(context,
						mMediaItem.mContentUri, 1024, 1024, 0, null);
				if (bitmap != null) {
					wpm.setBitmap(bitmap);
					message = R.string.set_as_wallpaper_success;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} finally {
				context.dismissSetAsWallpaperDialog(dialogId);
				context.showToast(message);
			}
		}

	}

	/**
	 * Replaces the menu builder with the new source's builder and makes sure the shared menus
	 * exist. The builder then fills the menus, and the menus and path bar are laid out again. A
	 * source that returns no builder leaves the layout untouched.
	 */
	public void onDataSourceChanged(DataSource newSource) {
		mBuilder = null;
		mBuilder = newSource.getMenuBuilder(this);
		// update the public menus
		buildPublicMenus(mContext, mContext.getResources());
		// actually build the menus of the datasource
		if (null != mBuilder) {
			mBuilder.onBuildMenus();
			// recompute position of the menus
			onSizeChanged();
			// recompute size of the pathbar
			computeSizeForPathbar();
		}
	}

	/**
	 * Only a context different from the current one regenerates the time bar strings.
	 */
	public void setContext(Context context) {
		if (mContext != context) {
			mContext = context;
			mTimeBar.regenerateStringsForContext(context);
		}
	}

	/**
	 * Writes a count label such as "3" plus a space and the plural resource string, or the
	 * singular string for exactly 1, into slot 1 of the top selection menu.
	 */
	public void updateNumItemsSelected(int numItemsSelected) {

		String base = " ";
		Resources res = mContext.getResources();
		String item = numItemsSelected == 1 ? res.getString(R.string.item)
				: (res.getString(R.string.items));
		base += item;
		MenuBar.Menu menu = new MenuBar.Menu.Builder(numItemsSelected + base).config(
				MenuBar.MENU_TITLE_STYLE_TEXT).build();
		mSelectionMenuTop.updateMenu(menu, 1);

	}

	public boolean isLocalData() {

		return mLocalData;
	}

	public void deleteSelection() {
		mGridLayer.deleteSelection();

	}

	public TimeBar getTimeBar() {
		return mTimeBar;
	}

	public PathBarLayer getPathBar() {
		return mPathBar;
	}

	/**
	 * Attaching a grid refreshes the views at once, and that reads the grid's state, so the grid
	 * passed in must not be null.
	 */
	void setGridLayer(GridLayer grid) {
		mGridLayer = grid;

		updateViews();
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Setting the current mode again is ignored; a change refreshes the views through the builder.
	 */
	public void setMode(int mode) {
		if (mMode != mode) {
			mMode = mode;
			updateViews();
		}
	}

	/**
	 * Places every child against the layer's current width and height, with fixed sizes scaled by
	 * pixel density. Open selection menus are closed first. The bottom selection menu and the
	 * full-screen menu share the same 45-unit strip at the bottom.
	 */
	@Override
	protected void onSizeChanged() {
		float width = mWidth;
		float height = mHeight;

		closeSelectionMenu();

		// The time bar is 48 units tall and sits at the bottom. At density 1.5 that is 72 pixels,
		// starting at height minus 72.
		float timeBarHeight = Gallery.PIXEL_DENSITY * 48;
		mTimeBar.setPosition(0, height - timeBarHeight);
		mTimeBar.setSize(width, timeBarHeight);

		float menuHeight = Gallery.PIXEL_DENSITY * 45;
		mSelectionMenuTop.setPosition(0, 0);
		mSelectionMenuTop.setSize(width, menuHeight);

		mSelectionMenuBottom.setPosition(0, height - menuHeight);
		mSelectionMenuBottom.setSize(width, menuHeight);
		mFullscreenMenu.setPosition(0, height - menuHeight);
		mFullscreenMenu.setSize(width, menuHeight);

		// The path bar starts 4 density units above the top edge.
		mPathBar.setPosition(0, -4 * Gallery.PIXEL_DENSITY);

		computeSizeForPathbar();

		mTopRightButton.setPosition(
				width - mTopRightButton.getWidth(), 0);

		// The zoom buttons stack at the right edge, zoom-out under zoom-in, 100 pixels above the
		// bottom. Both are 43 units wide, so zoom-out can use zoom-in's width for its x.
		mZoomInButton.setPosition(
				width - mZoomInButton.getWidth(),
				height - mZoomInButton.getHeight()
						- mZoomOutButton.getHeight() - 100);
		mZoomOutButton.setPosition(
				width - mZoomInButton.getWidth(),
				height - mZoomOutButton.getHeight() - 100);

	}

	/**
	 * The path bar leaves 32 units on the right in full-screen and 120 units otherwise; at density
	 * 1 and width 480 that gives 448 or 360. Its height is 39 units rounded up to a whole pixel.
	 */
	private void computeSizeForPathbar() {
		float w = mWidth
				- ((mGridLayer.getState() == GridLayer.STATE_FULL_SCREEN) ? 32 * Gallery.PIXEL_DENSITY
						: 120 * Gallery.PIXEL_DENSITY);
		mPathBar.setSize(w, (float) Math.ceil(39 * Gallery.PIXEL_DENSITY));
		mPathBar.recomputeComponents();
	}

	public void setFeed(MediaFeed mediaFeed, int size,
			boolean happyWithThesePadding) {

		mTimeBar.setFeed(mediaFeed, size, happyWithThesePadding);
	}

	public void onGridStateChanged() {
		updateViews();
		if (mBuilder != null) {
			mBuilder.onGridLayerStateChanged();
		}
	}

	/**
	 * The builder updates first, then the path bar is resized to match. In full-screen the
	 * Gallery's ad is hidden exactly when the full-screen menu is visible.
	 */
	private void updateViews() {
		if (mBuilder != null) {
			mBuilder.onUpdateViews();
			computeSizeForPathbar();
		}

		boolean isFullscreen = mGridLayer.getState() == GridLayer.STATE_FULL_SCREEN;
		if (isFullscreen) {
			((Gallery) mContext).setAdHidden(!mFullscreenMenu.isHidden());
		}

	}

	public GridLayer getGridLayer() {
		return mGridLayer;
	}

	public Context getContext() {
		return mContext;
	}

	public MenuBar getFullscreenMenu() {
		return mFullscreenMenu;
	}

	public MenuBar getSelectionMenuBottom() {
		return mSelectionMenuBottom;
	}

	public MenuBar getSelectionMenuTop() {
		return mSelectionMenuTop;
	}

	public ImageButton getTopRightButton() {
		return mTopRightButton;
	}

	public ImageButton getZoomInButton() {
		return mZoomInButton;
	}

	public ImageButton getZoomOutButton() {
		return mZoomOutButton;
	}

	public Runnable getSlideshowAction() {
		return mSlideshowAction;
	}

	public MenuBar.Menu getShareMenu() {
		return mShareMenu;
	}

	public Runnable getSetAsWallpaperAction() {
		return mSetAsWallpaperAction;
	}

	/**
	 * Eases mAnimAlpha toward mAlpha with a rate factor of 4 when the target is full opacity and 1
	 * otherwise. While auto-hide is on, the alpha is 1 and the mode is not select, frame time
	 * accumulates until it passes 5, then the overlay fades to 0. Returns true while the fade is
	 * running, or while the timer is below 5 and already had time added before this frame.
	 */
	@Override
	public boolean update(RenderView view, float frameInterval) {
		boolean redraw = false;
		float factor = (mAlpha == 1f) ? 4 : 1;
		mAnimAlpha = FloatUtils.animate(mAnimAlpha, mAlpha, frameInterval
				* factor);
		// True only when no time had been counted before this frame.
		boolean wasAtFullOpacity = mTimeElapsedSinceFullOpacity == 0;
		if (mAutoHide && (mAlpha == 1) && (mMode != MODE_SELECT)) {
			mTimeElapsedSinceFullOpacity += frameInterval;
			if (mTimeElapsedSinceFullOpacity > 5f) {
				setAlpha(0);
			}
		}
		if ((mAnimAlpha != mAlpha)
				|| ((mTimeElapsedSinceFullOpacity < 5f) && (!wasAtFullOpacity))) {
			redraw = true;
		}
		return redraw;
	}

	@Override
	public void renderOpaque(RenderView view, GL11 gl) {
	}

	@Override
	public void renderBlended(RenderView view, GL11 gl) {

	}

	/**
	 * Stores the target alpha and requests a render when it changes. It also updates the timer,
	 * the full-screen menu, the path bar, the zoom buttons and the ads to match. It reads the
	 * grid's state, so a grid must be attached.
	 */
	public void setAlpha(float alpha) {
		float oldAlpha = mAlpha;
		mAlpha = alpha;

		if ((oldAlpha != alpha) && (mView != null)) {
			mView.requestRender();
		}

		boolean isFullscreen = (mGridLayer.getState() == GridLayer.STATE_FULL_SCREEN);

		if ((alpha == 1f) || isFullscreen) {
			mTimeElapsedSinceFullOpacity = 0;
		}

		// Fading to 0 in full-screen hides and closes the full-screen menu. In every other case
		// the menu shows only in full-screen outside select mode.
		if (isFullscreen && 0 == alpha) {
			mFullscreenMenu.setHidden(true);
			mFullscreenMenu.close();
		} else {
			final boolean selectMode = mMode == HudLayer.MODE_SELECT;
			mFullscreenMenu.setHidden(!isFullscreen || selectMode);
		}

		if (isFullscreen) {
			((Gallery) mContext).setAdHidden(!mFullscreenMenu.isHidden());
		}
		// In full-screen, alpha 0 swaps the zoom buttons for the detail ad and alpha 1 swaps back.
		// Values in between change neither.
		if (isFullscreen) {
			mPathBar.setHidden(false);
			if (alpha == 0f) {
				((Gallery) mContext).showDetailAd();
				hideZoomButtons(true);
			} else if (alpha == 1f) {
				hideZoomButtons(false);
				((Gallery) mContext).hideDetailAd();
			}

		}
	}

	public float getAlpha() {
		return mAlpha;
	}

	public void setTimeBarTime(long time) {

	}

	/**
	 * Adds itself to the opaque, blended, hit-test and update lists, lets each child register, and
	 * keeps the view for later render requests.
	 */
	@Override
	public void generate(RenderView view, RenderView.Lists lists) {
		lists.opaqueList.add(this);
		lists.blendedList.add(this);
		lists.hitTestList.add(this);
		lists.updateList.add(this);
		mTopRightButton.generate(view, lists);
		mZoomInButton.generate(view, lists);
		mZoomOutButton.generate(view, lists);
		mTimeBar.generate(view, lists);
		mSelectionMenuTop.generate(view, lists);
		mSelectionMenuBottom.generate(view, lists);
		mFullscreenMenu.generate(view, lists);
		mPathBar.generate(view, lists);
		mView = view;
	}

	/**
	 * Never claims a point itself; the children registered above handle their own hit tests.
	 */
	@Override
	public boolean containsPoint(float x, float y) {
		return false;
	}

	public void clear() {

	}

	/**
	 * Brings the ad back, closes the menus and returns to normal mode; setMode() refreshes the
	 * views only if the mode actually changes.
	 */
	public void cancelSelection() {
		((Gallery) mContext).showAd();
		closeSelectionMenu();
		setMode(MODE_NORMAL);
	}

	/**
	 * The full-screen menu is closed here only when the data is not local.
	 */
	public void closeSelectionMenu() {
		mSelectionMenuBottom.close();
		if (mLocalData == false) {
			mFullscreenMenu.close();
		}
	}

	/**
	 * Hides the ad and forces full opacity, then switches to select mode, where update() no longer
	 * auto-hides. Finally the builder gets to set up its selection menus.
	 */
	public void enterSelectionMode() {

		((Gallery) mContext).hideAd();
		setAlpha(1f);
		setMode(HudLayer.MODE_SELECT);
		if (mBuilder != null) {
			mBuilder.onEnterSelectionMode();
		}
	}

	public Runnable getZoomInButtonAction() {
		return mZoomInButtonAction;
	}

	public Runnable getZoomOutButtonAction() {
		return mZoomOutButtonAction;
	}

	public void computeBottomMenu() {
		if (mBuilder != null) {
			mBuilder.onComputeBottomMenu();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMode == MODE_SELECT) {

		}
		return false;
	}

	public boolean isLoaded() {
		return mLoadingLayer.isLoaded();
	}

	/**
	 * Creates the time and path bars and sizes the buttons by density. Only the zoom buttons get
	 * an action here. It then creates the shared menus; positions are set later by
	 * onSizeChanged().
	 */
	HudLayer(Context context) {
		this.mContext = context;

		this.mAlpha = 1;

		if (this.mTimeBar == null) {
			this.mTimeBar = new TimeBar(context);
			this.mPathBar = new PathBarLayer();
		}

		// The top-right button is 100 by 94 units, truncated to whole pixels.
		this.mTopRightButton.setSize((int) (100f * Gallery.PIXEL_DENSITY), (int) (94 * Gallery.PIXEL_DENSITY));
		this.mZoomInButton.setSize(43 * Gallery.PIXEL_DENSITY, 43 * Gallery.PIXEL_DENSITY);
		this.mZoomInButton.setImages(ZOOM_IN_ICON, ZOOM_IN_ICON_PRESSED);
		this.mZoomInButton.setAction(mZoomInButtonAction);
		
		this.mZoomOutButton.setSize(43 * Gallery.PIXEL_DENSITY, 43 * Gallery.PIXEL_DENSITY);
		this.mZoomOutButton.setImages(ZOOM_OUT_ICON, ZOOM_OUT_ICON_PRESSED);
		this.mZoomOutButton.setAction(mZoomOutButtonAction);

		buildPublicMenus(context, context.getResources());
	}

	void reset() {
		mLoadingLayer.reset();
		mTimeBar.regenerateStringsForContext(mContext);
	}

	/**
	 * While the overlay is faded, a tap only restores full opacity; the slideshow starts only from
	 * a tap at full opacity.
	 */
	final Runnable mSlideshowAction = new Runnable() {

		@Override
		public void run() {
			if (mGridLayer != null) {
				if (getAlpha() == 1.0f) {
					PattayaApplication
							.getTracker()
							.trackEvent(
									PattayaApplication
											.determineGACategory(mGridLayer),
									"Slideshow", null, 0);
					mGridLayer.startSlideshow();
				} else {
					setAlpha(1);
				}
			}
		}
	};

	/**
	 * Caches the caption and an "index/count" position such as "3/12", and shows the position. A
	 * null item leaves the label and the caches unchanged.
	 */
	public void fullscreenSelectionChanged(MediaItem item, int currentIndex,
			int numItems) {
		if (item != null) {
			String position = currentIndex + "/" + numItems;
			mCachedCaption = item.mCaption;
			mCachedPosition = position;
			mCachedCurrentLabel = position;
			mPathBar.changeLabel(position);
		}
	}

	final Runnable mShareActionRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Picks the item in view as the selection, then posts UPDATA_MENU so updateShareMenu() runs
	 * later from the handler's message queue.
	 */
	final Runnable mShareWallpaperAction = new Runnable() {
		@Override
		public void run() {
			mGridLayer.pickCurrenctSelection();
			final Message m = new Message();
			m.what = UPDATA_MENU;
			mHandler.sendMessage(m);
		}
	};

	/**
	 * Created without a looper argument, so it is tied to the looper of the thread that constructs
	 * the layer. Exceptions from updateShareMenu() are printed and dropped.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case UPDATA_MENU:
				try {
					updateShareMenu();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		}
	};

	/**
	 * Gathers content URIs from the selected buckets and builds a send intent, as plain text for
	 * album items and as streams otherwise. It queries the package manager for matching activities
	 * and lists them in a dialog. Nothing is shown when no item qualifies.
	 */
	public void updateShareMenu() throws Exception {
		final GridLayer gridLayer = this.mGridLayer;
		final ArrayList<MediaBucket> buckets = gridLayer.getSelectedBuckets();

		ArrayList<Uri> shareItems = new ArrayList<Uri>();
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<MediaSet> sets = new ArrayList<MediaSet>();
		String mimeType = null;
		int mediaType = -1;
		long setId = -1;
		if (!(buckets.isEmpty())) {
			int numBuckets = buckets.size();

			for (int slot = 0; slot < numBuckets; ++slot) {
				MediaBucket mediaBucket = buckets.get(slot);

				int numItems = 0;
				ArrayList<MediaItem> items = null;
				// A bucket's own item list wins; if it is null or empty, all items of the bucket's
				// media set are used.
				if ((mediaBucket.mediaItems != null)
						&& (!mediaBucket.mediaItems.isEmpty())) {
					items = mediaBucket.mediaItems;
					numItems = items.size();
				} else if (mediaBucket.mediaSet != null) {
					items = mediaBucket.mediaSet.getItems();
					numItems = mediaBucket.mediaSet.getNumItems();
				}

				for (int i = 0; i < numItems; ++i) {
					MediaItem mediaItem = items.get(i);
					// The first item fixes the MIME and media type; later items of another media
					// type are skipped.
					if (mimeType == null) {
						mimeType = mediaItem.mMimeType;
						mediaType = mediaItem.getMediaType();

						final MediaSet mediaSet = mediaItem.mParentMediaSet;

						// If the first item's set has an album id, the share becomes plain text
						// and that set's id is kept for an album link.
						if (null != mediaSet
								&& -1 != mediaSet.mPicasaAlbumId) {
							mimeType = "text/plain";
							setId = mediaSet.mId;
						}
					}

					if ((mediaType == mediaItem.getMediaType())
							&& (mediaItem.mContentUri != null)) {
						Uri uri = Uri.parse(mediaItem.mContentUri);
						shareItems.add(uri);
						titles.add(mediaItem.mCaption);
						ids.add(mediaItem.mId);
						sets.add(mediaBucket.mediaSet);
					}
				}

			}

		}

		Resources res = mContext.getResources();
		if (shareItems.size() != 0) {
			Intent shareIntent = new Intent();

			// Falls back to JPEG when the first item carried no MIME type.
			if (mimeType == null) {
				mimeType = "image/jpeg";
			}
			if (mimeType.contains("text")) {
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						res.getText(R.string.share_title));
				shareIntent.setType(mimeType);

				StringBuilder body = new StringBuilder();

				// In album mode outside full-screen, the body is a single album link built from
				// the saved set id. Otherwise it has one "title : link" line per item.
				if (gridLayer.isInAlbumMode()
						&& GridLayer.STATE_FULL_SCREEN != gridLayer.getState()) {
					body.append(VelrelorService.getInstance()
							.getAlbumShareUrl((int) setId));
				} else {

					int size = shareItems.size();
					for (int i = 0; i < size; i++) {
						String title = titles.get(i);
						long id = ids.get(i);
						// The cast needs each item's set to come from a PattayaDataSource.
						int category = ((PattayaDataSource) sets.get(i).mDataSource)
								.getCategory();

						String key = Des.decrypt(String.format("c_%s_%s",
								category, "recent"));

						// Spaces in the title become underscores and the whole link is lowercased.
						// For example, title "Blue Sky" with id 42 gives a path segment
						// "blue_sky/42/" followed by the key.
						String url = "http://m.pictureshare.example/wallpaper/"
								+ title.replaceAll(" ", "_") + "/" + id + "/"
								+ key;

						url = url.toLowerCase();

						body.append(String.format("%s : %s", title, url));
						// Items are separated by newlines, with none after the last; two newlines
						// then come before the footer.
						if (i != size - 1) {
							body.append('\n');
						}
					}
				}
				body.append('\n');
				body.append('\n');
				body.append(res.getText(R.string.share_body_footer));
				shareIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
			} else {
				// One item is sent with ACTION_SEND and a single stream; several use
				// ACTION_SEND_MULTIPLE with the whole list.
				if (shareItems.size() == 1) {
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent
							.putExtra(Intent.EXTRA_STREAM, shareItems.get(0));
				} else {
					shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					shareIntent.putExtra(Intent.EXTRA_STREAM, shareItems);
				}
				shareIntent.setType(mimeType);
			}

			// Lets the receiving app read the content URIs.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Query the list of share targets
			PackageManager pm = mContext.getPackageManager();
			final List<ResolveInfo> activities = pm.queryIntentActivities(
					shareIntent, 0);

			ShareAdapter adapter = new ShareAdapter(mContext, activities);

			final Gallery cGallery = (Gallery) mContext;

			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes the same activities list the adapter was built from.
					ResolveInfo app = activities.get(which);
					startResolvedActivity(shareIntent, app);
				}
			};

			new AlertDialog.Builder(cGallery)
					.setIcon(R.drawable.btn_title)
					.setTitle(R.string.share)
					.setAdapter(adapter, clickListener).create().show();

		}

	}

	/**
	 * Copies the intent so the original is left unchanged, and aims the copy at the chosen app's
	 * activity. It records the app's label as a tracker event, then starts the activity through
	 * the Gallery's handler.
	 */
	private void startResolvedActivity(Intent intent, ResolveInfo app) {
		Intent share = new Intent(intent);
		final PackageManager pm = mContext.getPackageManager();
		final String appTitle = app.loadLabel(pm).toString();
		final ActivityInfo ai = app.activityInfo;
		PattayaApplication.getTracker().trackEvent(
				PattayaApplication.determineGACategory(mGridLayer), "Share",
				appTitle, 0);
		share.setComponent(new ComponentName(ai.applicationInfo.packageName,
				ai.name));

		((Gallery) mContext).getHandler().post(new Runnable() {
			@Override
			public void run() {
				mContext.startActivity(share);
			}
		});
	}

	public void autoHide(boolean autoHide) {
		mAutoHide = autoHide;
	}

	/**
	 * Toggles the path bar label. If the current label is not the cached caption object and a
	 * caption exists, the caption is shown; otherwise the position is. For example: position, then
	 * caption, then position again.
	 */
	public void swapFullscreenLabel() {
		mCachedCurrentLabel = (mCachedCurrentLabel != mCachedCaption)
				&& (mCachedCaption != null) ? mCachedCaption : mCachedPosition;

		mPathBar.changeLabel(mCachedCurrentLabel);
	}

	public Layer getMenuBar() {
		return mFullscreenMenu;
	}

	/**
	 * Hides or shows the full-screen menu along with both zoom buttons.
	 */
	public void hideZoomButtons(boolean hide) {
		mZoomInButton.setHidden(hide);
		mZoomOutButton.setHidden(hide);
		mFullscreenMenu.setHidden(hide);
	}

	/**
	 * Creates each shared menu only when it is missing, so repeated calls from
	 * onDataSourceChanged() keep the existing bars. Field initializers run before the constructor
	 * body, so mShareWallpaperAction is already set when the share menu is built.
	 */
	private void buildPublicMenus(Context context, Resources res) {
		if (null == this.mSelectionMenuBottom) {
			this.mSelectionMenuBottom = new MenuBar(context);
		}

		if (null == this.mSelectionMenuTop) {
			this.mSelectionMenuTop = new MenuBar(context);
		}

		if (null == this.mShareMenu) {
			this.mShareMenu = new MenuBar.Menu.Builder(
					res.getString(R.string.share)).icon(R.drawable.icon_share)
					.onSelect(mShareWallpaperAction).build();

		}

		if (null == this.mFullscreenMenu) {
			this.mFullscreenMenu = new MenuBar(context);
		}

	}

	public Runnable getShareWallpaperAction() {
		return mShareWallpaperAction;
	}
}
