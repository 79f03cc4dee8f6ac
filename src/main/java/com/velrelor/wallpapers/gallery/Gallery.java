/*
 * Runs the wallpaper gallery screen. onCreate picks a DataSource from the intent, and
 * setDataSource pairs it with a MediaFeed that loads into the GridLayer on its own thread. Later
 * changes of scope, options, sort order or category build a fresh online intent from the current
 * one, store it with setIntent and swap the source again, so getIntent always describes what is
 * shown. Calls that may arrive from other threads go through runOnMain, and progress dialogs are
 * kept in mDialogs under an id that is handed out before the dialog exists. The banner's
 * visibility combines mAdHidden with the licence state.
 */
package com.velrelor.wallpapers.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mopub.mobileads.MoPubView;
import com.velrelor.plugin.AbstractDataSourcePlugIn;
import com.velrelor.plugin.PlugInManager;
import com.velrelor.services.SaveAlbumService;
import com.velrelor.views.ReportDialog2;
import com.velrelor.views.SortDialog;
import com.velrelor.wallpapers.datasource.DataSource;
import com.velrelor.wallpapers.datasource.SavedWallpaperDataSource;
import com.velrelor.wallpapers.datasource.pattaya.PattayaDataSource;
import com.velrelor.wallpapers.hd.CategoryActivity;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.layer.GridLayer;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.RenderView;
import com.velrelor.wallpapers.struct.MediaFeed;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The wallpaper gallery. VIEW_ONLINE_WALLPAPERS shows the server's wallpapers or albums as the
 * intent's extras say (scope, options, category, category_title, search, key, sort_order,
 * start_index, end_index); VIEW_SAVED_WALLPAPERS shows the saved ones, opening the folder of the
 * data Uri's file when one is given; EXTRA_PLUG_IN_PACKAGE shows that data-source plug-in. The
 * screen is a RenderView with the GridLayer (which holds the HUD) and an ad banner that stays
 * hidden while a licence is enabled. The DataSource loads on the feed's worker thread; the
 * members it calls from there are carried over to the main thread.
 */
public final class Gallery extends Activity {
	/**
	 * Only the saved action is compared in onCreate; the online action, like any other intent
	 * without the plug-in extra, falls through to the online source built from the intent.
	 */
	public static final String ACTION_VIEW_ONLINE_WALLPAPERS = "com.velrelor.wallpapers.VIEW_ONLINE_WALLPAPERS";
	public static final String ACTION_VIEW_SAVED_WALLPAPERS = "com.velrelor.wallpapers.VIEW_SAVED_WALLPAPERS";
	/** Package name of a data-source plug-in whose sets the gallery shows. */
	public static final String EXTRA_PLUG_IN_PACKAGE = "plug_in_package";

	/** Display density, set as the gallery is created (CategoryActivity sets it when still 0). */
	public static float PIXEL_DENSITY = 0.0f;

	/**
	 * Request code for CategoryActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_CATEGORY = 1;
	/**
	 * Unit id given to the banner only when no licence is enabled.
	 */
	private static final String AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

	/**
	 * Bound to the main looper, so whatever is posted here runs on the UI thread, whichever thread
	 * posts it; onDestroy drops everything still queued.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Atomic because showProgress hands out ids on whatever thread calls it, before its dialog is
	 * built on the main thread; ids start at 1 and are never reused.
	 */
	private final AtomicInteger mNextDialogId = new AtomicInteger(1);
	/** Dialogs by id; touched on the main thread only. */
	private final SparseArray<Dialog> mDialogs = new SparseArray<Dialog>();

	private RenderView mRenderView;
	private GridLayer mGridLayer;
	private MoPubView mAdView;
	/**
	 * Volatile because other threads read these through the getters and notifyDataSourceChagned,
	 * while the main thread swaps them in setDataSource or flips mPaused in onResume and onPause.
	 */
	private volatile DataSource mDataSource;
	private volatile MediaFeed mFeed;
	private volatile boolean mPaused;
	/**
	 * Written only inside the runnable of setAdHidden, that is on the main thread, so it needs no
	 * volatile.
	 */
	private boolean mAdHidden;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PIXEL_DENSITY = getResources().getDisplayMetrics().density;

		// The render view fills the frame and the banner is added after it, so the banner draws on
		// top, anchored to the bottom edge.
		final FrameLayout root = new FrameLayout(this);
		mRenderView = new RenderView(this);
		root.addView(mRenderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mAdView = new MoPubView(this);
		root.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);

		// An ad is requested only when unlicensed; applyAdVisibility runs either way and hides the
		// banner view when a licence is enabled.
		if (!PattayaApplication.isLicensed()) {
			mAdView.setAdUnitId(AD_UNIT_ID);
			mAdView.loadAd();
		}
		applyAdVisibility();

		// The grid layer must exist before any setDataSource call below, which hands it the source
		// and the feed.
		mGridLayer = new GridLayer(this);
		mRenderView.setRootLayer(mGridLayer);

		final Intent intent = getIntent();
		// Saved wallpapers: the source starts first. Then, for a file Uri such as /a/b/c.jpg, the
		// parent /a/b becomes a bucket id that the layer opens once that set has loaded. A Uri of
		// another scheme, or a path with no parent, just shows all saved sets.
		if (ACTION_VIEW_SAVED_WALLPAPERS.equals(intent.getAction())) {
			setDataSource(new SavedWallpaperDataSource(this));
			final Uri data = intent.getData();
			if (data != null && "file".equals(data.getScheme()) && data.getPath() != null) {
				final String folder = new File(data.getPath()).getParent();
				if (folder != null) {
					mGridLayer.openSetWhenLoaded(SavedWallpaperDataSource.getBucketId(folder));
				}
			}
		} else if (intent.hasExtra(EXTRA_PLUG_IN_PACKAGE)) {
			// The plug-in is looked up by package name and initialised with this activity before
			// it becomes the source.
			final AbstractDataSourcePlugIn plugIn = PlugInManager.getInstance()
					.getDataSourcePlugIn(intent.getStringExtra(EXTRA_PLUG_IN_PACKAGE));
			plugIn.initialize(this);
			setDataSource(plugIn);
		} else {
			// Every other intent, including VIEW_ONLINE_WALLPAPERS, goes to the online source,
			// which reads its extras from the intent.
			setDataSource(new PattayaDataSource(this, intent));
		}
	}

	/**
	 * Shows a new DataSource: the old feed is shut down and the new one loads on its own thread.
	 */
	private void setDataSource(DataSource dataSource) {
		// The old feed is shut down before its replacement is made. The new feed starts only after
		// mDataSource, mFeed and the layer all point to it, so loading begins once the layer
		// already holds this source and feed.
		final MediaFeed oldFeed = mFeed;
		if (oldFeed != null) {
			oldFeed.shutdown();
		}
		final MediaFeed feed = new MediaFeed(dataSource, mGridLayer);
		mDataSource = dataSource;
		mFeed = feed;
		mGridLayer.setDataSource(dataSource, feed);
		feed.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// applyAdVisibility reads the licence state again on every resume, so the banner follows
		// any change made while the gallery was away.
		mPaused = false;
		applyAdVisibility();
		mRenderView.requestRender();
	}

	@Override
	protected void onPause() {
		// The flag is set before the layer pauses and the cache is flushed, so readers of isPaused
		// already see the pause while that work runs.
		mPaused = true;
		mGridLayer.onPause();
		PattayaDataSource.flushCache();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Teardown order: stop the feed, flush and then close the online cache, and dismiss every
		// dialog still showing so none outlives its window. Queued main-thread runnables are
		// dropped so no toast or dialog is posted afterwards, and the banner is destroyed last,
		// before the superclass.
		final MediaFeed feed = mFeed;
		if (feed != null) {
			feed.shutdown();
		}
		PattayaDataSource.flushCache();
		PattayaDataSource.closeCache();
		for (int i = 0; i < mDialogs.size(); ++i) {
			final Dialog dialog = mDialogs.valueAt(i);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		mDialogs.clear();
		mHandler.removeCallbacksAndMessages(null);
		mAdView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens the bottom menu (selection mode) and closes it; in fullscreen it
			// shows and hides the HUD.
			final HudLayer hud = mGridLayer.getHud();
			// Selection mode is checked first, so the menu key leaves it even in fullscreen. The
			// alpha toggle goes to 0 only from exactly 1; any other value, such as a half-faded
			// 0.5, goes back to 1.
			if (hud.getMode() == HudLayer.MODE_SELECT) {
				mGridLayer.deselectAll();
			} else if (mGridLayer.getState() == GridLayer.STATE_FULL_SCREEN) {
				hud.setAlpha(hud.getAlpha() == 1f ? 0f : 1f);
			} else {
				mGridLayer.enterSelectionMode();
			}
			// Returning true consumes the menu key in every case, so it goes no further.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The layer gets the back key first; only when it returns false does the default handling
		// run and finish the activity.
		if (!mGridLayer.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A category picked in CategoryActivity reloads the online gallery from the first page.
		// With category 7 picked during a search, the new intent keeps the other current extras,
		// sets category 7 and its title, and turns search off.
		if (requestCode == REQUEST_CATEGORY && resultCode == RESULT_OK && data != null) {
			final Intent intent = newOnlineIntent();
			intent.putExtra("category", data.getIntExtra("category", 0));
			intent.putExtra("category_title", data.getStringExtra("category_title"));
			intent.putExtra("search", false);
			reloadOnline(intent);
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Runs r now on the main thread, or posts it there from any other.
	 */
	private void runOnMain(Runnable r) {
		// Comparing loopers identifies the main thread. There, r runs before this returns; from
		// any other thread it runs later, in the order posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	private boolean isGone() {
		// Checked before any dialog is created, so none is shown for an activity that is finishing
		// or destroyed.
		return isFinishing() || isDestroyed();
	}

	public GridLayer getGridLayer() {
		return mGridLayer;
	}

	public MediaFeed getFeed() {
		return mFeed;
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	public RenderView getRenderView() {
		return mRenderView;
	}

	public MoPubView getAdView() {
		return mAdView;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public void showToast(final int resId) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Gallery.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showToast(final String text, final int duration) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Gallery.this, text, duration).show();
			}
		});
	}

	/**
	 * Shows a spinning dialog with the title's text; cancelling it calls cancelListener. Returns
	 * the id for dismissProgressDialog.
	 */
	public int displayProgressDialog(final int titleRes,
			final DialogInterface.OnCancelListener cancelListener) {
		return showProgress(0, titleRes, cancelListener);
	}

	/**
	 * Shows a spinning dialog (titled unless titleRes is 0) on the main thread; the id is for
	 * dismissProgressDialog.
	 */
	private int showProgress(final int titleRes, final int messageRes,
			final DialogInterface.OnCancelListener cancelListener) {
		// The id is taken on the calling thread and returned at once, before the dialog exists. If
		// the activity is gone when the runnable runs, nothing is stored, and a later
		// dismissProgressDialog with this id does nothing. Calls from one worker thread are posted
		// in order, so a dismiss always follows the show it belongs to.
		final int id = mNextDialogId.getAndIncrement();
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (isGone()) {
					return;
				}
				final ProgressDialog dialog = new ProgressDialog(Gallery.this);
				if (titleRes != 0) {
					dialog.setTitle(titleRes);
				}
				dialog.setMessage(getString(messageRes));
				dialog.setIndeterminate(true);
				// Cancelable, so the back key cancels it and cancelListener runs. The dialog stays
				// in mDialogs until dismissProgressDialog or onDestroy removes it.
				dialog.setCancelable(true);
				dialog.setOnCancelListener(cancelListener);
				mDialogs.put(id, dialog);
				dialog.show();
			}
		});
		return id;
	}

	public void dismissProgressDialog(final int id) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The id is removed whether or not the dialog still shows, for example after the
				// user cancelled it; an unknown id does nothing.
				final Dialog dialog = mDialogs.get(id);
				mDialogs.remove(id);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * The dialog shown while worker sets the wallpaper; cancelling it interrupts worker.
	 */
	public int showSetAsWallpaperDialog(final Thread worker) {
		return showProgress(R.string.set_as_wallpaper, R.string.loading,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Interruption stops the worker only if it checks for it; the dialog
						// itself still has to be dismissed by id.
						worker.interrupt();
					}
				});
	}

	public void dismissSetAsWallpaperDialog(int id) {
		dismissProgressDialog(id);
	}

	/**
	 * Asks to save an album before it can become the wallpaper source; yes saves it, and the
	 * saved notification then opens the saved wallpapers.
	 */
	public void showConfirmSaveAlbumDialog(final int albumId, final String albumName) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (isGone()) {
					return;
				}
				new AlertDialog.Builder(Gallery.this).setTitle(R.string.save_album)
						.setMessage(R.string.set_album_as_wallpaper_message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started
								// from outside an activity, and FLAG_IMMUTABLE keeps whoever holds
								// the PendingIntent from changing it.
								final Intent intent = new Intent(Gallery.this, Gallery.class);
								intent.setAction(ACTION_VIEW_SAVED_WALLPAPERS);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								final PendingIntent pi = PendingIntent.getActivity(Gallery.this, 0,
										intent, PendingIntent.FLAG_IMMUTABLE);
								showToast(R.string.saving_album);
								SaveAlbumService.saveAlbum(Gallery.this, albumId, albumName, pi);
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
	}

	public void showReportDialog(final int wallpaperId) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (!isGone()) {
					new ReportDialog2(Gallery.this, wallpaperId).show();
				}
			}
		});
	}

	/**
	 * The DataSource has more items: the feed loads them.
	 */
	public void notifyDataSourceChagned() {
		// Runs on the calling thread without posting. It reads the volatile mFeed once, so a
		// concurrent swap cannot null it between the check and the call.
		final MediaFeed feed = mFeed;
		if (feed != null) {
			feed.refresh();
		}
		mRenderView.requestRender();
	}

	/**
	 * Opens the first set as a grid.
	 */
	public void changeToGrid() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				mGridLayer.changeToGrid();
			}
		});
	}

	/**
	 * Reloads the online gallery in scope "wallpaper" or "album", over all categories.
	 */
	public void changeScope(final String scope) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Category 0 with its title removed shows every category of the new scope; the
				// other extras stay, and paging restarts at the first page.
				final Intent intent = newOnlineIntent();
				intent.putExtra("scope", scope);
				intent.putExtra("category", 0);
				intent.removeExtra("category_title");
				reloadOnline(intent);
			}
		});
	}

	/**
	 * Reloads the online gallery with these options (a sort such as "recent", or "feelLucky").
	 */
	public void changeOptions(final String options) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Only the options change; scope, category and search extras carry over from the
				// current online intent.
				final Intent intent = newOnlineIntent();
				intent.putExtra("options", options);
				reloadOnline(intent);
			}
		});
	}

	public void changeToSavedWallpapers() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// A bare intent replaces the current one. A later newOnlineIntent copies extras
				// only from an online source, so it then starts the online gallery with none of
				// the old ones.
				final Intent intent = new Intent(Gallery.this, Gallery.class);
				intent.setAction(ACTION_VIEW_SAVED_WALLPAPERS);
				setIntent(intent);
				setDataSource(new SavedWallpaperDataSource(Gallery.this));
			}
		});
	}

	/**
	 * The current online intent with its extras, from the first page.
	 */
	private Intent newOnlineIntent() {
		final Intent current = getIntent();
		final Intent intent = new Intent(this, Gallery.class);
		intent.setAction(ACTION_VIEW_ONLINE_WALLPAPERS);
		// Extras are copied only while the online source is shown. From saved wallpapers or a
		// plug-in none are taken, so, for example, plug_in_package never reaches the online
		// intent.
		if (current != null && mDataSource instanceof PattayaDataSource && current.getExtras() != null) {
			intent.putExtras(current.getExtras());
		}
		// Any earlier start_index is overwritten, so a reload always begins at the first page.
		intent.putExtra("start_index", 1);
		// The page size follows the scope again (60 wallpapers or 12 albums).
		intent.removeExtra("end_index");
		return intent;
	}

	private void reloadOnline(Intent intent) {
		// setIntent comes first so that getIntent, read by the next newOnlineIntent, already holds
		// these extras.
		setIntent(intent);
		setDataSource(new PattayaDataSource(this, intent));
	}

	private String currentScope() {
		final DataSource source = mDataSource;
		if (source instanceof PattayaDataSource) {
			return ((PattayaDataSource) source).getScope();
		}
		// Saved wallpapers and plug-ins count as the wallpaper scope, for example when picking a
		// category.
		return "wallpaper";
	}

	public void showDescription(final Uri uri) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				try {
					// When no app opens the Uri, the failure is only logged and the gallery stays.
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					android.util.Log.w("Gallery", "No activity opens " + uri);
				}
			}
		});
	}

	/**
	 * Picks a category of the current scope in CategoryActivity; the gallery then reloads on it.
	 */
	public void showCategory() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent(Gallery.this, CategoryActivity.class);
				intent.putExtra("scope", currentScope());
				// The result comes back to onActivityResult under REQUEST_CATEGORY.
				startActivityForResult(intent, REQUEST_CATEGORY);
			}
		});
	}

	/**
	 * The sort dialog; the choice reloads the gallery in that order (the search's order in search
	 * results, the options otherwise).
	 */
	public void showSortDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (isGone()) {
					return;
				}
				new SortDialog(Gallery.this, new SortDialog.OnSortOrderClickListener() {
					@Override
					public void onSortOrderClick(SortDialog dialog, String sortType) {
						// An empty choice changes nothing. In search results the order goes into
						// sort_order and the search is kept. Otherwise it becomes the options
						// through changeOptions, whose runOnMain runs it at once when called on
						// the main thread.
						if (TextUtils.isEmpty(sortType)) {
							return;
						}
						final DataSource source = mDataSource;
						if (source instanceof PattayaDataSource && ((PattayaDataSource) source).isSearch()) {
							final Intent intent = newOnlineIntent();
							intent.putExtra("sort_order", sortType);
							reloadOnline(intent);
						} else {
							changeOptions(sortType);
						}
					}
				}).show();
			}
		});
	}

	public void setAdHidden(final boolean hidden) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				mAdHidden = hidden;
				applyAdVisibility();
			}
		});
	}

	/**
	 * The banner shows unless hidden, and never while a licence is enabled.
	 */
	private void applyAdVisibility() {
		if (mAdView != null) {
			// The licence wins: when licensed the banner is GONE even if mAdHidden is false; when
			// unlicensed it shows only while mAdHidden is false.
			mAdView.setVisibility(mAdHidden || PattayaApplication.isLicensed() ? View.GONE
					: View.VISIBLE);
		}
	}

	public void showAd() {
		setAdHidden(false);
	}

	public void hideAd() {
		setAdHidden(true);
	}

	/**
	 * In fullscreen the banner shows while the HUD is faded out.
	 */
	public void showDetailAd() {
		setAdHidden(false);
	}

	public void hideDetailAd() {
		setAdHidden(true);
	}
}
