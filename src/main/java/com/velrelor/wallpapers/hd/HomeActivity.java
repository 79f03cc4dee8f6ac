/*
 * Builds the home screen from the stored shortcut rows and the registered plug-ins. onCreate lays
 * out the pages and their fixed grids of empty cells, then sets up the drawer. loadShortcuts then
 * matches each row's key to a launchable plug-in and inflates its view into the cell at (x, y).
 * Adding a shortcut writes a row first and then shows it. Any change to the plug-in list makes one
 * static watcher reload every shortcut of the HomeActivity that Shared currently holds. Shortcut
 * views carry their Shortcut as tag, which clicks and the query methods read back.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velrelor.plugin.AbstractApplicationPlugIn;
import com.velrelor.plugin.AbstractDataSourcePlugIn;
import com.velrelor.plugin.ActivityPlugIn;
import com.velrelor.plugin.PlugIn;
import com.velrelor.plugin.PlugInAdapter;
import com.velrelor.plugin.PlugInManager;
import com.velrelor.plugin.PlugInProxy;
import com.velrelor.recommend.EasyBatteryRecommendUtil;
import com.velrelor.util.Log;
import com.velrelor.util.ObservableArrayList;
import com.velrelor.util.Shared;
import com.velrelor.views.AllPlugInsGridView;
import com.velrelor.views.DragController;
import com.velrelor.views.PageScrollView;
import com.velrelor.wallpapers.gallery.Gallery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The home screen, where the program starts. Its pages show the shortcuts that HomeProvider holds:
 * page 0 the small shortcuts of container 1 (layout home_main), page 1 the large ones of container
 * 2 (layout home_right), each in cell (x, y) of the page's grid. A shortcut names its plug-in by
 * key (PlugInProxy.getKey()) and shows the plug-in's name and large icon; a tap starts the
 * plug-in. The drawer holds every launchable plug-in; a long press there adds the plug-in as a
 * shortcut to a free cell of the page shown.
 */
public class HomeActivity extends Activity {

	private static final String TAG = HomeActivity.class.getSimpleName();

	/** The request code of the categories shortcut (see PlugInManager). */
	public static final int REQUEST_CODE_CATEGORIES = 101;

	/** Page i shows container PAGE_CONTAINERS[i], laid out by PAGE_LAYOUTS[i]. */
	private static final int[] PAGE_CONTAINERS = { Home.Shortcuts.CONTAINER_MAIN,
			Home.Shortcuts.CONTAINER_RIGHT };

	/**
	 * Must match PAGE_CONTAINERS in length and order, since a page index selects from both; the
	 * page count comes from this array.
	 */
	private static final int[] PAGE_LAYOUTS = { R.layout.home_main, R.layout.home_right };

	/** Icon sizes in dp, of the small shortcuts and of the large ones (PlugInManager's). */
	private static final float ICON_SIZE = 64;

	/**
	 * 64 × 4 / 3 is about 85.33 dp; at density 2 showShortcut makes that 170 px after the int
	 * cast, against 128 px for a small icon.
	 */
	private static final float LARGE_ICON_SIZE = 64 * 4 / 3f;

	/**
	 * Opaque colour drawn behind all pages.
	 */
	private static final int PAGES_BACKGROUND = 0xFF1B2733;

	/**
	 * The application, i.e. the launch of the program, the recommendation was last checked for: it
	 * is checked once per launch, however often the home screen is created.
	 */
	private static Application sRecommendedLaunch;

	/** The plug-in list the watcher listens to; the lists offer no way to stop listening. */
	private static ObservableArrayList<PlugInProxy> sWatchedPlugIns;

	/**
	 * One listener shared by every instance. It reaches the current home screen through Shared
	 * rather than holding an activity.
	 */
	private static final PlugInListWatcher sPlugInWatcher = new PlugInListWatcher();

	/** One row of the shortcuts table, and the view that shows it while its plug-in is known. */
	private static final class Shortcut {
		/**
		 * Row id; for a shortcut added here it comes from the inserted row's Uri.
		 */
		long mId;
		int mContainer;
		int mPage;
		int mX;
		int mY;
		String mKey;
		/**
		 * Null when no launchable plug-in has this key; such a row is kept but never shown.
		 */
		PlugInProxy mPlugIn;
		/**
		 * Null while not shown: plug-in unknown, cell out of range or already taken, or after
		 * hideShortcut.
		 */
		View mView;
	}

	/**
	 * Every row read or added, in cursor order, including the ones not shown; findFreeCell checks
	 * this list, so a hidden row still holds its cell.
	 */
	private final ArrayList<Shortcut> mShortcuts = new ArrayList<Shortcut>();

	private PageScrollView mPages;

	private GridLayout[] mCellLayouts;

	private AllPlugInsGridView mPlugInsGrid;

	private DragController mDragger;

	/**
	 * One instance, so the watcher can post it repeatedly. It does nothing once the activity is
	 * finishing.
	 */
	private final Runnable mReloader = new Runnable() {
		public void run() {
			if (!isFinishing()) {
				loadShortcuts();
			}
		}
	};

	/**
	 * The tag is set in showShortcut; startPlugInSafely also tolerates a null plug-in.
	 */
	private final View.OnClickListener mShortcutClick = new View.OnClickListener() {
		public void onClick(View v) {
			final Shortcut shortcut = (Shortcut) v.getTag();
			if (shortcut != null) {
				startPlugInSafely(shortcut.mPlugIn);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything else, so the watcher, once listening, reaches this instance.
		Shared.setHomeActivity(this);
		setContentView(R.layout.home);

		// Order matters: the pages create mCellLayouts, which loadShortcuts needs, and the dragger
		// must exist before the drawer is given it.
		setUpPages();
		mDragger = new DragController(this);
		setUpDrawer();
		loadShortcuts();
		watchPlugIns();

		// A new process brings a new Application object, so the recommendation runs once per
		// launch, even when the activity is recreated.
		final Application launch = getApplication();
		if (sRecommendedLaunch != launch) {
			sRecommendedLaunch = launch;
			EasyBatteryRecommendUtil.getInstatnce(getApplicationContext()).recommendEasyBattery();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only if still this one, so a newer home screen that has already registered is
		// not unset.
		if (Shared.getHomeActivity() == this) {
			Shared.setHomeActivity(null);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (isAllPlugInsOpen()) {
			closeAllPlugIns();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The categories shortcut returns the category picked: the gallery opens on it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The categories shortcut's pick always opens the gallery in the wallpaper scope on that
		// category.
		if (REQUEST_CODE_CATEGORIES == requestCode && RESULT_OK == resultCode && data != null) {
			final Intent intent = new Intent(this, Gallery.class);
			intent.setAction(Gallery.ACTION_VIEW_ONLINE_WALLPAPERS);
			intent.putExtra("scope", "wallpaper"); //$NON-NLS-1$ //$NON-NLS-2$
			intent.putExtra("category", data.getIntExtra("category", 0)); //$NON-NLS-1$ //$NON-NLS-2$
			intent.putExtra("category_title", data.getStringExtra("category_title")); //$NON-NLS-1$ //$NON-NLS-2$
			startActivity(intent);
		}
	}

	private void setUpPages() {
		// The pages go in at index 0 of the drag layer, so its other children draw on top of them.
		final ViewGroup dragLayer = (ViewGroup) findViewById(R.id.drag_layer);
		// Made here and given its page count before the pages are added.
		final PageScrollView pages = new PageScrollView(this);
		pages.setId(R.id.pages);
		pages.setPageCount(PAGE_LAYOUTS.length);
		pages.setHorizontalScrollBarEnabled(false);
		pages.setBackgroundColor(PAGES_BACKGROUND);
		mCellLayouts = new GridLayout[PAGE_LAYOUTS.length];
		for (int i = 0; i < PAGE_LAYOUTS.length; i++) {
			final View page = getLayoutInflater().inflate(PAGE_LAYOUTS[i], null);
			mCellLayouts[i] = setUpCells((GridLayout) page.findViewById(R.id.cellLayout));
			pages.addView(page);
		}
		dragLayer.addView(pages, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mPages = pages;
	}

	/**
	 * Fills the grid with one empty frame per cell, row by row; a shortcut goes into its frame.
	 */
	private GridLayout setUpCells(GridLayout grid) {
		final int columns = grid.getColumnCount();
		final int rows = grid.getRowCount();
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				final GridLayout.LayoutParams params = new GridLayout.LayoutParams(
						GridLayout.spec(y, 1f), GridLayout.spec(x, 1f));
				// A size of 0 with weight 1 in both specs shares the grid's space equally among
				// the cells. Children are added row by row, so cell (x, y) is child y × columns +
				// x, which getCell relies on: with 4 columns, (1, 2) is child 9.
				params.width = 0;
				params.height = 0;
				grid.addView(new FrameLayout(this), params);
			}
		}
		return grid;
	}

	private void setUpDrawer() {
		final AllPlugInsGridView grid = (AllPlugInsGridView) findViewById(R.id.plugIns);
		// The adapter is built on the same launchable list the watcher listens to.
		grid.setAdapter(new PlugInAdapter(this, PlugInManager.getInstance().getLaunchablePlugIns(),
				Color.WHITE, PlugInAdapter.POSITION_TOP));
		grid.setHomeActivity(this);
		grid.setDragger(mDragger);
		mPlugInsGrid = grid;
		findViewById(R.id.handle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isAllPlugInsOpen()) {
					closeAllPlugIns();
				} else {
					openAllPlugIns();
				}
			}
		});
	}

	/**
	 * Shows the shortcuts again when the plug-ins change: one listener for the whole program,
	 * which tells the home screen shown.
	 */
	private static void watchPlugIns() {
		final ObservableArrayList<PlugInProxy> plugIns = PlugInManager.getInstance()
				.getLaunchablePlugIns();
		// The listener is added only when the list object changes, so recreating the activity does
		// not stack listeners on the same list.
		if (sWatchedPlugIns != plugIns) {
			sWatchedPlugIns = plugIns;
			plugIns.addListener(sPlugInWatcher);
		}
	}

	/**
	 * Reads the shortcuts from HomeProvider and shows those whose plug-in is registered.
	 */
	private void loadShortcuts() {
		// Old views leave their cells first, so every cell is empty again before the rows are
		// placed.
		for (Shortcut shortcut : mShortcuts) {
			hideShortcut(shortcut);
		}
		mShortcuts.clear();

		final HashMap<String, PlugInProxy> plugIns = new HashMap<String, PlugInProxy>();
		// Keyed by getKey; if two plug-ins share a key, the later one wins.
		for (PlugInProxy plugIn : PlugInManager.getInstance().getLaunchablePlugIns()) {
			plugIns.put(plugIn.getKey(), plugIn);
		}

		final Cursor cursor = Home.Shortcuts.query(this);
		// A null cursor leaves the screen with no shortcuts at all.
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				final Shortcut shortcut = new Shortcut();
				shortcut.mId = cursor.getLong(cursor.getColumnIndexOrThrow(Home.Shortcuts._ID));
				shortcut.mContainer = cursor.getInt(cursor.getColumnIndexOrThrow(Home.Shortcuts.CONTAINER));
				shortcut.mPage = cursor.getInt(cursor.getColumnIndexOrThrow(Home.Shortcuts.PAGE));
				shortcut.mX = cursor.getInt(cursor.getColumnIndexOrThrow(Home.Shortcuts.X));
				shortcut.mY = cursor.getInt(cursor.getColumnIndexOrThrow(Home.Shortcuts.Y));
				shortcut.mKey = cursor.getString(cursor.getColumnIndexOrThrow(Home.Shortcuts.PLUG_IN_PACKAGE));
				// Unknown keys are kept in mShortcuts with a null plug-in, which keeps their cells
				// reserved.
				shortcut.mPlugIn = plugIns.get(shortcut.mKey);
				mShortcuts.add(shortcut);
				if (shortcut.mPlugIn == null) {
					Log.w(TAG, "No plug-in for shortcut %d: %s", shortcut.mId, shortcut.mKey);
				} else {
					showShortcut(shortcut);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private FrameLayout getCell(int page, int x, int y) {
		// Null for a page or coordinate outside the grid, so a bad row is skipped instead of
		// throwing.
		if (page < 0 || page >= mCellLayouts.length) {
			return null;
		}
		final GridLayout grid = mCellLayouts[page];
		if (x < 0 || y < 0 || x >= grid.getColumnCount() || y >= grid.getRowCount()) {
			return null;
		}
		return (FrameLayout) grid.getChildAt(y * grid.getColumnCount() + x);
	}

	private boolean showShortcut(Shortcut shortcut) {
		final FrameLayout cell = getCell(shortcut.mPage, shortcut.mX, shortcut.mY);
		// A second shortcut for a taken cell is only logged; the first one to arrive keeps the
		// cell.
		if (cell == null || cell.getChildCount() > 0) {
			Log.w(TAG, "No room for shortcut %d on page %d at (%d, %d).", shortcut.mId,
					shortcut.mPage, shortcut.mX, shortcut.mY);
			return false;
		}
		// Size follows the container, not the page.
		final boolean large = Home.Shortcuts.CONTAINER_RIGHT == shortcut.mContainer;
		final View view = getLayoutInflater().inflate(
				large ? R.layout.plug_in_shortcut_large : R.layout.plug_in_shortcut, cell, false);
		final TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(shortcut.mPlugIn.getPlugInName());
		Drawable icon = shortcut.mPlugIn.getPlugInLargeIcon();
		if (icon != null) {
			// A copy, as the plug-in's icon may show in other places at other sizes.
			final Drawable.ConstantState state = icon.getConstantState();
			if (state != null) {
				icon = state.newDrawable(getResources()).mutate();
			}
			final int size = (int) ((large ? LARGE_ICON_SIZE : ICON_SIZE)
					* getResources().getDisplayMetrics().density);
			// Bounds must be set because setCompoundDrawables, unlike its intrinsic-bounds
			// variant, draws the icon at exactly these bounds.
			icon.setBounds(0, 0, size, size);
			name.setCompoundDrawables(null, icon, null, null);
		}
		view.setTag(shortcut);
		view.setOnClickListener(mShortcutClick);
		cell.addView(view);
		shortcut.mView = view;
		return true;
	}

	private void hideShortcut(Shortcut shortcut) {
		final View view = shortcut.mView;
		if (view != null) {
			final ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				// Removed from whatever parent holds it, so the cell is free again.
				parent.removeView(view);
			}
			shortcut.mView = null;
		}
	}

	private int getShownPage() {
		final int page = mPages.getPageIndex();
		// Clamped to the pages that exist: a page index of -1 gives 0 and 5 gives 1.
		return Math.max(0, Math.min(page, mCellLayouts.length - 1));
	}

	/**
	 * @return the first free cell {x, y} of a page, row by row, or null if it is full.
	 */
	private int[] findFreeCell(int page) {
		// Scans row by row and checks mShortcuts rather than the views. A cell held by a row
		// without a plug-in therefore stays taken, while a cell that merely looks empty may not be
		// free.
		final GridLayout grid = mCellLayouts[page];
		for (int y = 0; y < grid.getRowCount(); y++) {
			for (int x = 0; x < grid.getColumnCount(); x++) {
				boolean taken = false;
				for (Shortcut shortcut : mShortcuts) {
					if (shortcut.mPage == page && shortcut.mX == x && shortcut.mY == y) {
						taken = true;
						break;
					}
				}
				if (!taken) {
					return new int[] { x, y };
				}
			}
		}
		return null;
	}

	/**
	 * Starts a plug-in; whatever goes wrong in it, the home screen stays.
	 */
	public void startPlugInSafely(PlugInProxy plugIn) {
		// The instanceof checks pick how to start the plug-in. A non-negative request code starts
		// it for a result, which comes back to onActivityResult, for example
		// REQUEST_CODE_CATEGORIES. A data-source plug-in opens the gallery by package name, and
		// anything else opens its preferences if it has any.
		if (plugIn == null || !plugIn.isLoaded()) {
			return;
		}
		try {
			final PlugIn p = plugIn.getPlugIn();
			if (p instanceof ActivityPlugIn) {
				final ActivityPlugIn activityPlugIn = (ActivityPlugIn) p;
				if (activityPlugIn.getRequestCode() >= 0) {
					activityPlugIn.startActivityForResult(this);
				} else {
					activityPlugIn.startActivity();
				}
			} else if (p instanceof AbstractApplicationPlugIn) {
				((AbstractApplicationPlugIn) p).startApplication();
			} else if (p instanceof AbstractDataSourcePlugIn) {
				final Intent intent = new Intent(this, Gallery.class);
				intent.putExtra(Gallery.EXTRA_PLUG_IN_PACKAGE, plugIn.getPackageName());
				startActivity(intent);
			} else {
				final Intent intent = plugIn.getPreferencesIntent();
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		} catch (Throwable t) {
			// Throwable is caught so that no failure inside a plug-in ends the home screen; it is
			// only logged.
			Log.w(TAG, "Failed to start plug-in %s: %s", plugIn.getPlugInName(), t);
		}
	}

	/**
	 * @return whether the page shown has a free cell for one more shortcut.
	 */
	public boolean canContainShortcut() {
		return findFreeCell(getShownPage()) != null;
	}

	/**
	 * Adds a plug-in as a shortcut in the first free cell of the page shown, stored in
	 * HomeProvider.
	 * @return the view of the new shortcut, or null if there was no room.
	 */
	public View addShortcut(PlugInProxy plugIn) {
		final int page = getShownPage();
		final int[] cell = findFreeCell(page);
		// Nothing is stored when there is no plug-in or no free cell.
		if (plugIn == null || cell == null) {
			return null;
		}
		final Shortcut shortcut = new Shortcut();
		shortcut.mContainer = PAGE_CONTAINERS[page];
		shortcut.mPage = page;
		shortcut.mX = cell[0];
		shortcut.mY = cell[1];
		shortcut.mKey = plugIn.getKey();
		shortcut.mPlugIn = plugIn;
		// The row is written first; if the insert returns null, nothing is added to the list or
		// the screen.
		final Uri uri = Home.Shortcuts.addItem(this, shortcut.mContainer, shortcut.mPage,
				shortcut.mX, shortcut.mY, shortcut.mKey);
		if (uri == null) {
			return null;
		}
		shortcut.mId = ContentUris.parseId(uri);
		// The proxy learns the id of its new row.
		plugIn.setShortcutId(shortcut.mId);
		mShortcuts.add(shortcut);
		showShortcut(shortcut);
		return shortcut.mView;
	}

	public void openAllPlugIns() {
		mPlugInsGrid.setVisibility(View.VISIBLE);
	}

	public void closeAllPlugIns() {
		mPlugInsGrid.setVisibility(View.GONE);
	}

	public boolean isAllPlugInsOpen() {
		return mPlugInsGrid.getVisibility() == View.VISIBLE;
	}

	/**
	 * Takes the shortcuts of an uninstalled plug-in off the screen (PlugInManager deletes their
	 * rows).
	 */
	public void removeUninstalledShortcuts(final PlugInProxy plugIn) {
		if (plugIn == null) {
			return;
		}
		// Posted to the UI thread because the list and the views are touched only there; a
		// shortcut matches by key or by proxy.
		runOnUiThread(new Runnable() {
			public void run() {
				final String key = plugIn.getKey();
				for (Iterator<Shortcut> it = mShortcuts.iterator(); it.hasNext();) {
					final Shortcut shortcut = it.next();
					if (key.equals(shortcut.mKey) || plugIn.equals(shortcut.mPlugIn)) {
						hideShortcut(shortcut);
						it.remove();
					}
				}
			}
		});
	}

	/*
	 * What the screen shows, e.g. for the start command.
	 */

	public int getPageCount() {
		return mCellLayouts.length;
	}

	public PageScrollView getPageScrollView() {
		return mPages;
	}

	/**
	 * @return the names of the shortcuts shown on a page, row by row.
	 */
	public List<String> getShortcutNames(int page) {
		final ArrayList<String> names = new ArrayList<String>();
		final GridLayout grid = mCellLayouts[page];
		// Reads the views, so rows never shown do not appear, and names come out in cell order.
		for (int i = 0; i < grid.getChildCount(); i++) {
			final ViewGroup cell = (ViewGroup) grid.getChildAt(i);
			if (cell.getChildCount() > 0) {
				final Shortcut shortcut = (Shortcut) cell.getChildAt(0).getTag();
				names.add(shortcut.mPlugIn.getPlugInName());
			}
		}
		return names;
	}

	/**
	 * @return the view of the shortcut in cell (x, y) of a page, or null if the cell is empty.
	 */
	public View getShortcutView(int page, int x, int y) {
		final FrameLayout cell = getCell(page, x, y);
		return cell != null && cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
	}

	/**
	 * @return the plug-ins in the drawer, in its order.
	 */
	public List<PlugInProxy> getDrawerPlugIns() {
		final ArrayList<PlugInProxy> plugIns = new ArrayList<PlugInProxy>();
		final ListAdapter adapter = mPlugInsGrid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The cast relies on the drawer's adapter holding PlugInProxy items.
			plugIns.add((PlugInProxy) adapter.getItem(i));
		}
		return plugIns;
	}

	/**
	 * Tells the home screen shown of every change to the plug-in list.
	 */
	private static final class PlugInListWatcher implements
			ObservableArrayList.ListListener<PlugInProxy> {

		private void changed() {
			// Every kind of change is handled alike: the current home screen reloads all its
			// shortcuts on its UI thread, and nothing happens when none is registered.
			final HomeActivity home = Shared.getHomeActivity();
			if (home != null) {
				home.runOnUiThread(home.mReloader);
			}
		}

		public void onChange(Collection<PlugInProxy> list, int index, PlugInProxy newValue,
				PlugInProxy oldValue) {
			changed();
		}

		public void onInsert(Collection<PlugInProxy> list, int index, PlugInProxy newValue) {
			changed();
		}

		public void onInsertAll(Collection<PlugInProxy> list, int index,
				Collection<? extends PlugInProxy> newValues) {
			changed();
		}

		public void onAdd(Collection<PlugInProxy> list, PlugInProxy newValue) {
			changed();
		}

		public void onAddAll(Collection<PlugInProxy> list,
				Collection<? extends PlugInProxy> newValues) {
			changed();
		}

		public void onClear() {
			changed();
		}

		public void onRemove(Collection<PlugInProxy> list, PlugInProxy removedValue) {
			changed();
		}

		public void onRemoveAll(Collection<PlugInProxy> list, Collection<?> removedValues) {
			changed();
		}
	}
}
