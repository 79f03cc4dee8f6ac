/*
 * Opens the gallery the way the home-screen shortcuts do, through the launchable plug-ins, and
 * checks paging, scope switching, fullscreen gestures, slideshow, zoom, the selection menus,
 * search, offline use of the cache, retries after failed downloads and de-duplication of page
 * loads. Most checks read the request log of the test server through requested, matching query
 * fragments. mController holds the one open activity so the @After method can take it through its
 * lifecycle; tests that open a second gallery close the first themselves. waitLoaded fixes the
 * waiting order every test relies on: sets loaded, 500 ms of main-looper time, then an idle
 * loader. The touch helpers send down and up events to the render view and then run the main
 * looper.
 */
package com.velrelor.wallpapers.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.velrelor.plugin.ActivityPlugIn;
import com.velrelor.plugin.PlugInManager;
import com.velrelor.plugin.PlugInProxy;
import com.velrelor.views.SearchBar;
import com.velrelor.views.SortDialog;
import com.velrelor.wallpapers.datasource.SavedWallpaperDataSource;
import com.velrelor.wallpapers.datasource.pattaya.PattayaDataSource;
import com.velrelor.wallpapers.hd.AppTestCase;
import com.velrelor.wallpapers.hd.CategoryActivity;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.hd.SearchActivity;
import com.velrelor.wallpapers.layer.GridLayer;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.layer.ImageButton;
import com.velrelor.wallpapers.layer.MenuBar;
import com.velrelor.wallpapers.layer.PopupMenu;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The gallery of online wallpapers and albums, opened from the home shortcuts against the server stand-in. */
public class GalleryTest extends AppTestCase {
	/**
	 * open replaces this without closing the old activity, so a test that opens a second gallery
	 * calls closeGallery first.
	 */
	private ActivityController<Gallery> mController;

	@After
	public void closeGallery() {
		if (mController != null) {
			mController.pause().stop().destroy();
			mController = null;
		}
	}

	@Test
	public void recentWallpapersLoadPageByPageUpTo600() {
		final Gallery gallery = openShortcut("Recent Wallpapers");
		final GridLayer grid = gallery.getGridLayer();
		final MediaFeed feed = gallery.getFeed();
		assertEquals(1, feed.getNumMediaSets());
		assertEquals(GridLayer.STATE_GRID_VIEW, grid.getState());
		final MediaSet set = feed.getCurrentSet();
		assertEquals(60, set.getNumItems());
		assertEquals(1017, set.getItem(0).mId); // the newest wallpaper of the catalogue
		assertEquals("All Categories", set.mName); // the shortcut asks for category 0
		assertEquals(set.mName, grid.getHud().getPathBar().getLabel());
		// The first request covers items 1 to 60; the trailing "&" keeps the fragment from
		// matching end=600.
		assertTrue(requested("/wallpapers?options=recent&category=0&start=1&end=60&"));

		// Each pass scrolls to the last loaded item and waits for 60 more: from count 60 (scroll
		// to 59, expect 120) up to count 540 (scroll to 539, expect 600).
		for (int count = 60; count < 600; count += 60) {
			grid.scrollToIndex(count - 1);
			final int expected = count + 60;
			waitFor(() -> set.getNumItems() == expected && feed.isIdle());
		}
		// Scrolling to item 599 at the 600 cap must ask for nothing, so no request starting at 601
		// may appear.
		grid.scrollToIndex(599);
		waitFor(feed::isIdle);
		assertEquals(600, set.getNumItems());
		assertTrue(requested("start=541&end=600&"));
		assertFalse(requested("start=601&"));
		// 600 distinct ids show that the pages do not overlap.
		final HashSet<Long> ids = new HashSet<Long>();
		for (int i = 0; i < 600; i++) {
			ids.add(set.getItem(i).mId);
		}
		assertEquals(600, ids.size());
	}

	@Test
	public void albumsOpenAndTheTopRightButtonSwitchesScope() {
		final Gallery gallery = openShortcut("Popular Albums");
		final GridLayer grid = gallery.getGridLayer();
		final HudLayer hud = grid.getHud();
		assertEquals(GridLayer.STATE_MEDIA_SETS, grid.getState());
		assertTrue(requested("/albums?options=popular&category=0&start=1&end=12&"));
		assertEquals("Popular Albums", hud.getPathBar().getLabel());

		final MediaSet album = tapSet(gallery, "Autumn Colours");
		assertEquals(GridLayer.STATE_GRID_VIEW, grid.getState());
		assertEquals("Autumn Colours", hud.getPathBar().getLabel());
		waitFor(() -> album.getNumItems() == 3);
		assertEquals(1004, album.getItem(0).mId);
		assertEquals(1024, album.getItem(1).mId);
		assertEquals(1025, album.getItem(2).mId);
		// The top-right button is hidden inside an album and is tapped only back on the album
		// list.
		assertTrue(hud.getTopRightButton().isHidden());

		gallery.onBackPressed();
		assertEquals(GridLayer.STATE_MEDIA_SETS, grid.getState());
		// Each tap flips the scope: first to wallpapers, with a 60-item page, then back to albums,
		// with at least one 12-album page.
		tap(gallery, centre(hud.getTopRightButton()));
		waitLoaded(gallery);
		assertEquals("wallpaper", source(gallery).getScope());
		assertEquals(60, gallery.getFeed().getCurrentSet().getNumItems());

		tap(gallery, centre(hud.getTopRightButton()));
		waitLoaded(gallery);
		assertEquals("album", source(gallery).getScope());
		waitFor(() -> gallery.getFeed().getNumMediaSets() >= 12);
	}

	@Test
	public void fullscreenSlideshowAndZoom() {
		final Gallery gallery = openShortcut("Recent Wallpapers");
		final GridLayer grid = gallery.getGridLayer();
		final HudLayer hud = grid.getHud();
		grid.tapGesture(4, false);
		assertEquals(GridLayer.STATE_FULL_SCREEN, grid.getState());
		// The label counts from 1, so item index 4 shows as 5.
		assertEquals("5/60", hud.getPathBar().getLabel());

		// More > Slideshow on the fullscreen bar, tapped as a user does.
		final MenuBar menu = hud.getFullscreenMenu();
		// Tapped through real touch events on the bar: entry 2 is More, and its option 1 is the
		// slideshow here.
		tap(gallery, menu.getMenuCenter(2));
		final PopupMenu popup = menu.getPopupMenu();
		assertEquals(gallery.getString(R.string.slideshow), popup.getOptions()[1].mTitle);
		tap(gallery, popup.getOptionCenter(1));
		assertTrue(grid.isSlideshowRunning());
		// Each slideshow interval of main-looper time advances one picture.
		idle(GridLayer.SLIDESHOW_INTERVAL_MS);
		assertEquals("6/60", hud.getPathBar().getLabel());
		idle(GridLayer.SLIDESHOW_INTERVAL_MS);
		assertEquals("7/60", hud.getPathBar().getLabel());

		// A tap on the picture ends it and brings the HUD back.
		tap(gallery, new PointF(grid.getWidth() / 2, grid.getHeight() / 2));
		assertFalse(grid.isSlideshowRunning());
		// A further interval leaves the label at 7/60, which shows the slideshow stopped.
		idle(GridLayer.SLIDESHOW_INTERVAL_MS);
		assertEquals("7/60", hud.getPathBar().getLabel());

		assertFalse(hud.getZoomInButton().isHidden());
		tap(gallery, centre(hud.getZoomInButton()));
		tap(gallery, centre(hud.getZoomInButton()));
		// Each zoom-in multiplies by 1.5, so two give 2.25; one zoom-out divides back to 1.5.
		assertEquals(2.25f, grid.getZoomValue(), 0.001f);
		tap(gallery, centre(hud.getZoomOutButton()));
		assertEquals(1.5f, grid.getZoomValue(), 0.001f);
	}

	@Test
	public void selectionMenuSelectsAllSortsAndPicksACategory() {
		final Gallery gallery = openShortcut("Recent Wallpapers");
		final HudLayer hud = gallery.getGridLayer().getHud();
		// The menu key toggles selection mode; the top bar's entry 0 selects all 60 items.
		pressMenuKey(gallery);
		final MenuBar top = hud.getSelectionMenuTop();
		top.selectMenu(0);
		assertEquals("60 items selected", top.getMenus()[1].title);
		// Entry 2 first clears the selection while staying in select mode; pressing it again
		// leaves select mode.
		top.selectMenu(2);
		assertEquals("0 items selected", top.getMenus()[1].title);
		assertEquals(HudLayer.MODE_SELECT, hud.getMode());
		top.selectMenu(2);
		assertEquals(HudLayer.MODE_NORMAL, hud.getMode());

		pressMenuKey(gallery);
		final MenuBar bottom = hud.getSelectionMenuBottom();
		assertFalse(bottom.isHidden());
		tap(gallery, bottom.getMenuCenter(0));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SortDialog && dialog.isShowing());
		shadowOf((ListView) dialog.findViewById(android.R.id.list)).performItemClick(2); // Most viewed
		waitLoaded(gallery);
		assertEquals("viewCount", source(gallery).getOptions());
		assertTrue(requested("/wallpapers?options=viewCount&category=0&start=1&end=60&"));
		assertEquals(60, gallery.getFeed().getCurrentSet().getNumItems());

		pressMenuKey(gallery);
		bottom.selectMenu(1);
		final Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(CategoryActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("wallpaper", pick.getStringExtra("scope"));
		// Stands in for the category picker answering with category 3; the sort order picked
		// before is kept in the new request.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("category", 3).putExtra("category_title", "Abstract"));
		waitLoaded(gallery);
		assertEquals(3, source(gallery).getCategory());
		assertTrue(requested("/wallpapers?options=viewCount&category=3&start=1&end=60&"));
		assertEquals("Abstract", hud.getPathBar().getLabel());
		assertEquals(60, gallery.getFeed().getCurrentSet().getNumItems());
	}

	@Test
	public void selectionMenuMoreOptions() {
		final Gallery gallery = openShortcut("Recent Wallpapers");
		final GridLayer grid = gallery.getGridLayer();
		final MenuBar bottom = grid.getHud().getSelectionMenuBottom();
		final PopupMenu more = openMore(gallery);
		final PopupMenu.Option[] options = more.getOptions();
		assertEquals(4, options.length);
		assertEquals(gallery.getString(R.string.ic_menu_feel_lucky), options[0].mTitle);
		assertEquals(gallery.getString(R.string.slideshow), options[1].mTitle);
		assertEquals(gallery.getString(R.string.ic_menu_search), options[2].mTitle);
		assertEquals(gallery.getString(R.string.ic_menu_saved_wallpapers), options[3].mTitle);

		// The slideshow starts in fullscreen at the first item.
		more.selectOption(1);
		assertTrue(grid.isSlideshowRunning());
		assertEquals(GridLayer.STATE_FULL_SCREEN, grid.getState());
		assertEquals("1/60", grid.getHud().getPathBar().getLabel());
		// The first back ends the slideshow, the second leaves fullscreen.
		gallery.onBackPressed();
		gallery.onBackPressed();
		assertEquals(GridLayer.STATE_GRID_VIEW, grid.getState());

		openMore(gallery).selectOption(2);
		final Intent search = shadowOf(gallery).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

		openMore(gallery).selectOption(0);
		waitLoaded(gallery);
		assertEquals("feelLucky", source(gallery).getOptions());
		assertTrue(requested("/wallpapers?options=feelLucky&category=0&start=1&end=60&"));
		assertEquals(60, gallery.getFeed().getCurrentSet().getNumItems());

		// Saved wallpapers switches to the saved data source, with its own label and no bottom
		// bar.
		openMore(gallery).selectOption(3);
		assertTrue(gallery.getDataSource() instanceof SavedWallpaperDataSource);
		assertEquals(gallery.getString(R.string.btn_saved_wallpapers), grid.getHud().getPathBar().getLabel());
		assertTrue(bottom.isHidden());
	}

	@Test
	public void offlineShowsTheCachedFirstPageOrNothing() {
		final Gallery online = openShortcut("Recent Wallpapers");
		final List<Long> cached = itemIds(online.getFeed().getCurrentSet());
		assertEquals(60, cached.size());
		// The first gallery is closed so the offline one starts fresh and can only use what the
		// first one stored.
		closeGallery();

		sServer.stop();
		sServer = null; // the next test starts another
		final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network as the active one makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

		final Gallery offline = openShortcut("Recent Wallpapers");
		// The offline gallery shows exactly the cached first page, in the same order, and toasts
		// that it uses the cache.
		assertEquals(cached, itemIds(offline.getFeed().getCurrentSet()));
		assertEquals(offline.getString(R.string.no_internet_use_cache), ShadowToast.getTextOfLatestToast());
		closeGallery();

		ShadowToast.reset();
		// Popular wallpapers were never loaded, so there is nothing cached: the set stays empty,
		// no toast appears and the activity stays open.
		final Gallery empty = openShortcut("Popular Wallpapers");
		assertFalse(empty.isFinishing());
		assertEquals(0, empty.getFeed().getCurrentSet().getNumItems());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void searchResultsHaveTheirOwnMenusAndSortTheSearch() {
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((SearchBar) search.findViewById(R.id.searchBar)).performSearch("sunset");
		// The search bar's query starts the gallery; that started intent is opened like a
		// shortcut.
		final Gallery gallery = open(shadowOf(search).getNextStartedActivity());
		final HudLayer hud = gallery.getGridLayer().getHud();
		assertTrue(requested("/wallpapers/search?q=sunset&sort=popular&start=1&end=60&"));
		assertEquals("sunset", hud.getPathBar().getLabel());
		final MediaSet set = gallery.getFeed().getCurrentSet();
		assertTrue(set.getNumItems() >= 3);
		for (int i = 0; i < set.getNumItems(); i++) {
			assertTrue(set.getItem(i).mCaption.contains("Sunset"));
		}

		final PopupMenu more = openMore(gallery);
		final MenuBar bottom = hud.getSelectionMenuBottom();
		assertEquals(2, bottom.getMenus().length); // Sort, More: no categories
		assertEquals(gallery.getString(R.string.ic_menu_sort), bottom.getMenus()[0].title);
		assertEquals(3, more.getOptions().length); // no Feel lucky
		assertEquals(gallery.getString(R.string.slideshow), more.getOptions()[0].mTitle);

		bottom.close();
		bottom.selectMenu(0);
		// Sort item 1 is "recent"; the source stays a search and only the sort order changes in
		// the new request.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(1);
		waitLoaded(gallery);
		assertTrue(source(gallery).isSearch());
		assertEquals("recent", source(gallery).getSortOrder());
		assertTrue(requested("/wallpapers/search?q=sunset&sort=recent&start=1&end=60&"));
		assertEquals("sunset", hud.getPathBar().getLabel());
	}

	@Test
	public void albumMenusSlideshowRoundAndBack() {
		final Gallery gallery = openShortcut("Recent Albums");
		final GridLayer grid = gallery.getGridLayer();
		final HudLayer hud = grid.getHud();
		final MenuBar bottom = hud.getSelectionMenuBottom();
		assertEquals("Recent Albums", hud.getPathBar().getLabel());

		// The albums themselves: the normal menu; More has no slideshow; Categories asks for album ones.
		final PopupMenu more = openMore(gallery);
		assertEquals(gallery.getString(R.string.ic_menu_categories), bottom.getMenus()[1].title);
		assertEquals(3, more.getOptions().length);
		assertEquals(gallery.getString(R.string.ic_menu_feel_lucky), more.getOptions()[0].mTitle);
		bottom.selectMenu(1);
		final Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals("album", pick.getStringExtra("scope"));
		final PattayaDataSource before = source(gallery);
		// A cancelled pick leaves the very same data source object in place.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(source(gallery) == before);
		pressMenuKey(gallery); // leaves selection mode
		assertTrue(bottom.isHidden());

		final MediaSet album = tapSet(gallery, "Autumn Colours");
		waitFor(() -> album.getNumItems() == 3);
		pressMenuKey(gallery); // an album's items: set the album as wallpaper, description, more
		assertEquals(gallery.getString(R.string.set_as_wallpaper), bottom.getMenus()[0].title);
		assertEquals(gallery.getString(R.string.descriptions), bottom.getMenus()[1].title);
		pressMenuKey(gallery);

		// Index 2 is the last of the album's three items.
		grid.tapGesture(2, false);
		assertEquals("3/3", hud.getPathBar().getLabel());
		final MenuBar fullscreen = hud.getFullscreenMenu();
		fullscreen.selectMenu(2);
		// In this menu the slideshow is option 2, not option 1 as in the wallpaper menus.
		assertEquals(gallery.getString(R.string.slideshow), fullscreen.getPopupMenu().getOptions()[2].mTitle);
		fullscreen.getPopupMenu().selectOption(2);
		idle(GridLayer.SLIDESHOW_INTERVAL_MS);
		assertEquals("1/3", hud.getPathBar().getLabel()); // round again after the last

		// Back first ends the slideshow, then leaves fullscreen, then the album; only the last
		// back on the album list finishes the activity.
		gallery.onBackPressed(); // ends the slideshow
		gallery.onBackPressed();
		assertEquals(GridLayer.STATE_GRID_VIEW, grid.getState());
		gallery.onBackPressed();
		assertEquals(GridLayer.STATE_MEDIA_SETS, grid.getState());
		assertFalse(gallery.isFinishing());
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void fullscreenSwipesPagesHidesTheHudAndGoesBack() {
		final Gallery gallery = openShortcut("Recent Wallpapers");
		final GridLayer grid = gallery.getGridLayer();
		final HudLayer hud = grid.getHud();
		grid.tapGesture(38, false);
		assertEquals("39/60", hud.getPathBar().getLabel());
		final float y = grid.getHeight() / 2;
		// Holding the intent's lock keeps the next page from landing, so the label still shows the
		// old total of 60 right after the swipe.
		synchronized (gallery.getIntent()) { // the next page's worker waits here until the label is read
			// Swiping from right to left moves one picture forward; the opposite swipe below moves
			// back.
			swipe(gallery, grid.getWidth() * 0.8f, grid.getWidth() * 0.2f, y);
			assertEquals("40/60", hud.getPathBar().getLabel());
		}
		waitFor(() -> "40/120".equals(hud.getPathBar().getLabel())); // near the end in fullscreen too
		swipe(gallery, grid.getWidth() * 0.2f, grid.getWidth() * 0.8f, y);
		assertEquals("39/120", hud.getPathBar().getLabel());

		// The HUD fades after a while and the banner shows in its place; a tap brings it back.
		assertEquals(View.GONE, gallery.getAdView().getVisibility());
		// Six seconds of main-looper time is enough for the HUD to fade fully and the banner to
		// replace it.
		idle(6000);
		assertEquals(0f, hud.getAlpha(), 0f);
		assertTrue(hud.getFullscreenMenu().isHidden());
		assertTrue(hud.getZoomInButton().isHidden());
		assertEquals(View.VISIBLE, gallery.getAdView().getVisibility());
		// A tap in the middle restores full alpha and the fullscreen menu.
		tap(gallery, new PointF(grid.getWidth() / 2, y));
		assertEquals(1f, hud.getAlpha(), 0f);
		assertFalse(hud.getFullscreenMenu().isHidden());

		gallery.onBackPressed();
		assertEquals(GridLayer.STATE_GRID_VIEW, grid.getState());
		gallery.onBackPressed(); // one set only: back leaves the gallery
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void failedDownloadsAreAskedForAgain() {
		final String url = sServer.getBaseUrl();
		Gallery gallery = openShortcut("Recent Wallpapers");
		final GridLayer grid = gallery.getGridLayer();
		final MediaSet set = gallery.getFeed().getCurrentSet();
		// The service address is read from this system property, so switching it redirects the
		// next requests.
		System.setProperty("velrelor.service.url", url + "/down"); // the server answers 404 there
		grid.scrollToIndex(59);
		waitFor(() -> requested("/down/wallpapers?"));
		System.setProperty("velrelor.service.url", url);
		// The failed page is asked for again only on a later scroll, so the check scrolls back and
		// down until the second page arrives.
		waitFor(() -> {
			grid.scrollToIndex(0); // the user scrolls back and down again
			grid.scrollToIndex(59);
			return set.getNumItems() == 120;
		});
		assertTrue(requested("/wallpapers?options=recent&category=0&start=61&end=120&"));

		// Albums shown from the cache while their wallpapers fail: an album opened later loads.
		closeGallery();
		// A first run with the working address caches the album list.
		openShortcut("Recent Albums");
		closeGallery();
		System.setProperty("velrelor.service.url", url + "/down"); // the server answers 404 there
		// Reopened with the failing address, the albums come from the cache while the request for
		// the first album's wallpapers fails.
		gallery = openShortcut("Recent Albums");
		final MediaSet album = gallery.getFeed().getMediaSets().get(0);
		waitFor(() -> requested("/down/albums/" + album.mId + "/wallpapers"));
		assertEquals(0, album.getNumItems());
		System.setProperty("velrelor.service.url", url);
		// After the address is restored, opening the album asks again and its items load.
		gallery.getGridLayer().tapGesture(0, false);
		waitFor(() -> album.getNumItems() > 0);
	}

	@Test
	public void wallpapersOfTheSameFirstPageAsCachedAlbumsComeFromTheirOwnCache() {
		// Caches the album list for the first page: recent, category 0, items 1 to 12.
		openShortcut("Recent Albums"); // recent, category 0, items 1 to 12
		closeGallery();
		// The wallpaper intent uses the same options and end index, and must get the newest
		// wallpaper first rather than anything from the album cache.
		final Gallery gallery = open(new Intent(RuntimeEnvironment.getApplication(), Gallery.class)
				.setAction(Gallery.ACTION_VIEW_ONLINE_WALLPAPERS).putExtra("options", "recent").putExtra("end_index", 12));
		assertEquals(1017, gallery.getFeed().getCurrentSet().getItem(0).mId);
	}

	@Test
	public void twoQuickRequestsForMoreLoadTheNextPageOnce() throws Exception {
		final Gallery gallery = openShortcut("Recent Wallpapers");
		final PattayaDataSource source = source(gallery);
		final List<Thread> workers = new ArrayList<Thread>();
		final int before = sServer.getRequests().size();
		// Threads that exist before the two calls are remembered, so only the workers those calls
		// start are picked up.
		final Set<Thread> running = Thread.getAllStackTraces().keySet();
		// While the test holds the intent's lock, both workers block on it before either can raise
		// the loaded end.
		synchronized (gallery.getIntent()) { // the workers wait here, the first before it raises the end
			source.desireMore(60);
			source.desireMore(60);
			waitFor(() -> {
				workers.clear();
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					for (StackTraceElement e : t.getValue()) {
						// A worker is a thread with a frame from one of PattayaDataSource's nested
						// classes that is BLOCKED and new since the snapshot; the wait ends once
						// two are found.
						if (e.getClassName().startsWith(PattayaDataSource.class.getName() + "$")
								&& t.getKey().getState() == Thread.State.BLOCKED && !running.contains(t.getKey())) {
							workers.add(t.getKey());
							break;
						}
					}
				}
				return workers.size() == 2;
			});
		}
		// Joining after the lock is released lets both workers finish before the request log is
		// read.
		for (Thread worker : workers) {
			worker.join();
		}
		int requests = 0;
		// Only requests made since the calls count, and exactly one of them may be for items 61 to
		// 120.
		for (String request : sServer.getRequests().subList(before, sServer.getRequests().size())) {
			requests += request.contains("start=61&end=120&") ? 1 : 0;
		}
		assertEquals(1, requests);
	}

	// -------------------------------------------------------------------------------------------

	/** Starts the home shortcut of that name as a tap on it does, and opens the gallery on the intent it sent. */
	private Gallery openShortcut(String name) {
		// Finds the launchable plug-in by its shown name and starts it; the application shadow
		// then holds the intent it sent.
		for (PlugInProxy proxy : PlugInManager.getInstance().getLaunchablePlugIns()) {
			if (name.equals(proxy.getPlugInName())) {
				((ActivityPlugIn) proxy.getPlugIn()).startActivity();
				return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			}
		}
		// A shortcut name that no plug-in has fails the test.
		throw new AssertionError("no shortcut " + name);
	}

	private Gallery open(Intent sent) {
		// The intent is copied so the gallery gets its own instance; the controller is kept for
		// closeGallery.
		mController = Robolectric.buildActivity(Gallery.class, new Intent(sent)).setup();
		waitLoaded(mController.get());
		return mController.get();
	}

	/** The feed has its sets, the grid has expanded (500 ms after the load) and the loader rests. */
	private static void waitLoaded(Gallery gallery) {
		final MediaFeed feed = gallery.getFeed();
		waitFor(feed::hasLoadedSets);
		// Advances main-looper time past the grid's expansion delay, after which the loader must
		// also be idle.
		idle(500);
		waitFor(feed::isIdle);
	}

	private static void idle(long ms) {
		// Runs every main-looper task that falls due within the given span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static PattayaDataSource source(Gallery gallery) {
		return (PattayaDataSource) gallery.getDataSource();
	}

	/**
	 * Plain substring match over every recorded request, which is why callers end fragments with
	 * "&" to avoid prefix matches.
	 */
	private static boolean requested(String part) {
		for (String request : sServer.getRequests()) {
			if (request.contains(part)) {
				return true;
			}
		}
		return false;
	}

	private static List<Long> itemIds(MediaSet set) {
		final List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < set.getNumItems(); i++) {
			ids.add(set.getItem(i).mId);
		}
		return ids;
	}

	private static void pressMenuKey(Gallery gallery) {
		// Sends the key-down straight to the activity; each press toggles selection mode.
		gallery.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	/** Selection mode, then More on the bottom bar: its popup. */
	private static PopupMenu openMore(Gallery gallery) {
		pressMenuKey(gallery);
		final MenuBar bottom = gallery.getGridLayer().getHud().getSelectionMenuBottom();
		// The last bottom entry is always More, whether the bar has two or three entries.
		bottom.selectMenu(bottom.getMenus().length - 1);
		final PopupMenu popup = bottom.getPopupMenu();
		assertNotNull(popup);
		return popup;
	}

	private static PointF centre(ImageButton button) {
		// The button's middle, from its position plus half its size.
		return new PointF(button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
	}

	/** A finger moved sideways from x1 to x2 on the gallery's view. */
	private static void swipe(Gallery gallery, float x1, float x2, float y) {
		// Only a down and an up 100 ms apart, with no move events; the x distance alone makes it a
		// swipe.
		final long now = SystemClock.uptimeMillis();
		final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y, 0);
		final MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x2, y, 0);
		gallery.getRenderView().dispatchTouchEvent(down);
		gallery.getRenderView().dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down and up at p on the gallery's view. */
	private static void tap(Gallery gallery, PointF p) {
		final long now = SystemClock.uptimeMillis();
		final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
		// Down and up at the same time and place make a tap.
		final MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0);
		gallery.getRenderView().dispatchTouchEvent(down);
		gallery.getRenderView().dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the feed's set of that name and hands it back. */
	private static MediaSet tapSet(Gallery gallery, String name) {
		final ArrayList<MediaSet> sets = gallery.getFeed().getMediaSets();
		int index = 0;
		// A name that is not in the feed ends in an IndexOutOfBoundsException.
		while (!name.equals(sets.get(index).mName)) {
			index++;
		}
		gallery.getGridLayer().tapGesture(index, false);
		return sets.get(index);
	}
}
