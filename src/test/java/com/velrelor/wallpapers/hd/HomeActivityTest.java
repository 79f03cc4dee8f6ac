/*
 * Tests HomeActivity as the launcher starts it. Every launch goes through launch, which clears
 * HomeActivity's sRecommendedLaunch static so each build counts as a new start. Taps go through
 * getShortcutView(page, x, y), and the started Intent is read back from the application's shadow;
 * the shortcuts that last across launches are read from Home.Shortcuts by storedKeys. Drawer tests
 * open the all-plug-ins grid and call its long-click listener through longPress, which needs touch
 * mode, and leaveTouchMode resets that after each test. Other tests cover the recommendation
 * notification, the category result passed on to Gallery, data-source plug-ins, page scrolling and
 * package removal.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrelor.data.AbstractCategory;
import com.velrelor.plugin.AbstractDataSourcePlugIn;
import com.velrelor.plugin.PlugInManager;
import com.velrelor.plugin.PlugInManagerTest;
import com.velrelor.plugin.PlugInProxy;
import com.velrelor.recommend.EasyBatteryRemmendActivity;
import com.velrelor.views.AllPlugInsGridView;
import com.velrelor.views.PageScrollView;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The home screen as the launcher starts it: pages, shortcut taps, drawer, recommendation. */
public class HomeActivityTest extends AppTestCase {
	/**
	 * Package names of the test plug-ins. EXAMPLE is what installExamplePlugIn provides and what
	 * its stored shortcut row holds.
	 */
	private static final String EXAMPLE = "com.example.velrelorplugin";
	private static final String DATA_SOURCE = "com.example.velrelordatasource";

	private final Application mApp = RuntimeEnvironment.getApplication();

	/** One launch of the program: the home screen created as at a new start. */
	private static ActivityController<HomeActivity> launch() {
		// Cleared so that each build is treated as a new start. The recommendation tests count
		// launches through this.
		ReflectionHelpers.setStaticField(HomeActivity.class, "sRecommendedLaunch", null);
		return Robolectric.buildActivity(HomeActivity.class).setup();
	}

	@After
	public void leaveTouchMode() {
		// Touch mode belongs to the shared instrumentation, so tests that turn it on would
		// otherwise leave it on for later tests.
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(mApp.getSystemService(NotificationManager.class));
	}

	private Intent tap(HomeActivity home, int page, int x, int y) {
		// performClick runs synchronously, so the started Intent is already queued on the
		// application's shadow when it is read.
		home.getShortcutView(page, x, y).performClick();
		return shadowOf(mApp).getNextStartedActivity();
	}

	private List<String> storedKeys() {
		final ArrayList<String> keys = new ArrayList<String>();
		// Each row of the shortcut table holds the package of the plug-in its cell launches.
		final Cursor c = Home.Shortcuts.query(mApp);
		while (c.moveToNext()) {
			keys.add(c.getString(c.getColumnIndexOrThrow(Home.Shortcuts.PLUG_IN_PACKAGE)));
		}
		c.close();
		return keys;
	}

	@Test
	public void startShowsBothSeededPagesAndRecommendsOnFirstAndThirdLaunch() {
		final HomeActivity home = launch().get();
		assertEquals(2, home.getPageCount());
		assertEquals(Arrays.asList("Settings", "About", "Contact Us", "Feedback", "Saved Wallpapers",
				"Newsletter", "Rate This App", "Mobile Site", "Top Apps"), home.getShortcutNames(0));
		assertEquals(Arrays.asList("Recent Wallpapers", "Popular Wallpapers", "Categories", "Top Apps"),
				home.getShortcutNames(1));

		// Across launches the notification appears on the first, not on the second, and again on
		// the third. Each count is taken after cancelAll, so it shows only what that launch
		// posted.
		assertEquals(1, notifications().size());
		mApp.getSystemService(NotificationManager.class).cancelAll();
		launch();
		assertEquals(0, notifications().size());
		launch();
		assertEquals(1, notifications().size());

		// The PendingIntent's saved Intent starts the recommendation screen just as a tap on the
		// notification would.
		final Intent tapped = shadowOf(notifications().getAllNotifications().get(0).contentIntent)
				.getSavedIntent();
		final Activity recommend = Robolectric.buildActivity(EasyBatteryRemmendActivity.class, tapped)
				.setup().get();
		final Intent store = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The recommendation screen opens the store page for its package and finishes itself.
		assertTrue(store.getDataString().startsWith("market://details?id=com.easy.battery.saver"));
		assertTrue(recommend.isFinishing());

		mApp.getSystemService(NotificationManager.class).cancelAll();
		// The fourth and fifth launches post nothing once the notification has been acted on.
		launch();
		launch();
		assertEquals(0, notifications().size());
	}

	@Test
	public void tappingTheNotificationAfterTheFirstLaunchSilencesTheThird() {
		// Tapping the notification after only the first launch is enough to keep the third launch
		// from posting it.
		launch();
		final Intent tapped = shadowOf(notifications().getAllNotifications().get(0).contentIntent)
				.getSavedIntent();
		Robolectric.buildActivity(EasyBatteryRemmendActivity.class, tapped).setup();
		mApp.getSystemService(NotificationManager.class).cancelAll();
		launch();
		launch();
		assertEquals(0, notifications().size());
	}

	@Test
	public void tappingShortcutsStartsTheirTargets() {
		final HomeActivity home = launch().get();
		shadowOf(mApp).clearNextStartedActivities();

		// On page 0 the cells run four to a row, so (1,1) is the sixth name, Newsletter, and (0,2)
		// is the ninth, Top Apps.
		assertEquals(SettingsActivity.class.getName(), tap(home, 0, 0, 0).getComponent().getClassName());
		assertEquals(SubscriptionActivity.class.getName(), tap(home, 0, 1, 1).getComponent().getClassName());

		for (String options : new String[] { "recent", "popular" }) {
			// Recent and Popular sit at columns 0 and 1 of page 1's first row. Both open Gallery
			// over items 1 to 60 and differ only in options.
			final Intent gallery = tap(home, 1, "recent".equals(options) ? 0 : 1, 0);
			assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
			assertEquals("com.velrelor.wallpapers.VIEW_ONLINE_WALLPAPERS", gallery.getAction());
			assertEquals("wallpaper", gallery.getStringExtra("scope"));
			assertEquals(options, gallery.getStringExtra("options"));
			assertEquals(1, gallery.getIntExtra("start_index", 0));
			assertEquals(60, gallery.getIntExtra("end_index", 0));
		}

		final Intent mail = tap(home, 0, 2, 0);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals("About Velrelor Wallpapers HD", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		final Intent site = tap(home, 0, 3, 1);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://m.wallpapers.example", site.getDataString());

		// Top Apps opens the promotion page for this package and clears its "new" mark.
		final Intent topApp = tap(home, 0, 0, 2);
		assertEquals(TopAppActivity.class.getName(), topApp.getComponent().getClassName());
		// The new mark is on before Top Apps opens. Setting up TopAppActivity starts the promotion
		// page and clears the mark.
		assertTrue(PattayaApplication.sInstance.isShowTopAppNewMarkIcon());
		Robolectric.buildActivity(TopAppActivity.class, topApp).setup();
		final Intent page = shadowOf(mApp).getNextStartedActivity();
		assertTrue(page.getDataString(), page.getDataString().startsWith(
				"http://www.promo-services.example/topapp.aspx?currentpn=com.velrelor.wallpapers.hd&"));
		assertFalse(PattayaApplication.sInstance.isShowTopAppNewMarkIcon());

		// The Settings tap was recorded as an event on the tracker.
		assertTrue(PattayaApplication.getTracker().getEvents().toString().contains("Settings"));
	}

	@Test
	public void categoriesShortcutOpensTheGalleryOnThePickedCategory() {
		final HomeActivity home = launch().get();
		home.getShortcutView(1, 0, 1).performClick();
		// Categories is started for a result with REQUEST_CODE_CATEGORIES, so the pick comes back
		// to home as an activity result.
		final ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(HomeActivity.REQUEST_CODE_CATEGORIES, request.requestCode);
		final Intent pick = request.intent;
		assertEquals(CategoryActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("wallpaper", pick.getStringExtra("scope"));

		final CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class, pick)
				.setup().get();
		final ListView list = categories.getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The category at position 1 is kept so the Gallery extras can be compared with its id and
		// name.
		final AbstractCategory category = (AbstractCategory) list.getItemAtPosition(1);
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());

		shadowOf(mApp).clearNextStartedActivities();
		// Hands CategoryActivity's result Intent to home as the system would; home turns it into a
		// Gallery start for that category.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
		final Intent gallery = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals("com.velrelor.wallpapers.VIEW_ONLINE_WALLPAPERS", gallery.getAction());
		assertEquals("wallpaper", gallery.getStringExtra("scope"));
		assertEquals(category.getId(), gallery.getIntExtra("category", 0));
		assertEquals(category.getName(), gallery.getStringExtra("category_title"));
	}

	@Test
	public void drawerListsLaunchablePlugInsStartsThemAndLongPressAddsALastingShortcut() {
		// The drawer items must be in touch mode, which longPress asserts.
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		StartHomeScreen.installExamplePlugIn();
		final ActivityController<HomeActivity> controller = launch();
		final HomeActivity home = controller.get();

		final HashSet<PlugInProxy> launchable = new HashSet<PlugInProxy>();
		// The drawer must equal exactly the set of launchable plug-ins. A plug-in such as
		// Wallpapers in SD card is absent from it and so is not launchable.
		for (PlugInProxy plugIn : PlugInManager.getInstance().getPlugIns()) {
			if (plugIn.isLauncheable()) {
				launchable.add(plugIn);
			}
		}
		final List<PlugInProxy> drawer = home.getDrawerPlugIns();
		assertEquals(launchable.size(), drawer.size());
		assertEquals(launchable, new HashSet<PlugInProxy>(drawer));
		assertTrue(drawer.toString().contains("Example Plug-in"));
		assertFalse(drawer.toString().contains("Wallpapers in SD card"));

		home.findViewById(R.id.handle).performClick();
		assertTrue(home.isAllPlugInsOpen());
		// Idling lets the opened grid lay out its children, which item clicks and longPress rely
		// on.
		shadowOf(Looper.getMainLooper()).idle();
		final AllPlugInsGridView grid = (AllPlugInsGridView) home.findViewById(R.id.plugIns);

		// a tap starts the plug-in: Share App, which is on no page
		final int share = indexOf(drawer, "Share App");
		shadowOf(mApp).clearNextStartedActivities();
		// The position also serves as the id for this click.
		grid.performItemClick(null, share, share);
		assertEquals(ShareAppActivity.class.getName(),
				shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

		// a long press adds the example plug-in to the first free cell of the page shown
		final int example = indexOf(drawer, "Example Plug-in");
		// Scrolls so that the example's item is laid out, because longPress reads the child at its
		// position minus the first visible one.
		grid.setSelection(example);
		shadowOf(Looper.getMainLooper()).idle();
		// A true answer means a shortcut was added. The drawer closes and the plug-in takes cell
		// (1,2) of page 0, the tenth cell after the nine seeded ones.
		assertTrue(longPress(grid, example));
		assertFalse(home.isAllPlugInsOpen());
		assertEquals("Example Plug-in", ((TextView) home.getShortcutView(0, 1, 2)
				.findViewById(R.id.name)).getText().toString());
		assertTrue(storedKeys().contains(EXAMPLE));

		controller.pause().stop().destroy();
		// A new HomeActivity, built after the old one is destroyed, reads the stored shortcuts.
		// Finding the name at index 9 of page 0 shows the shortcut lasted.
		final HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals("Example Plug-in", next.getShortcutNames(0).get(9));
	}

	@Test
	public void tappingADataSourcePlugInOpensTheGalleryOnItsSets() {
		// Installs DATA_SOURCE as a plug-in named Example Sets that holds the data-source
		// permission.
		PlugInManagerTest.install(DATA_SOURCE, "Example Sets", 1, Manifest.permission.PLUG_IN_DATA_SOURCE, null, true);
		final HomeActivity home = launch().get();
		home.findViewById(R.id.handle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final int index = indexOf(home.getDrawerPlugIns(), "Example Sets");
		shadowOf(mApp).clearNextStartedActivities();
		((AllPlugInsGridView) home.findViewById(R.id.plugIns)).performItemClick(null, index, index);
		final Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Gallery.class.getName(), started.getComponent().getClassName());

		// The Gallery started from that Intent uses the manager's own plug-in instance as its data
		// source, initialises it and hands it the gallery.
		final ActivityController<Gallery> controller = Robolectric.buildActivity(Gallery.class, started).setup();
		final Gallery gallery = controller.get();
		final AbstractDataSourcePlugIn plugIn = PlugInManager.getInstance().getDataSourcePlugIn(DATA_SOURCE);
		assertSame(plugIn, gallery.getDataSource());
		assertTrue(plugIn.isInitialized());
		assertSame(gallery, plugIn.getGallery());
		final MediaFeed feed = gallery.getFeed();
		// The feed loads asynchronously, so the looper is drained until the feed reports idle.
		waitFor(feed::isIdle);
		assertEquals(1, feed.getNumMediaSets());
		final MediaSet set = feed.getMediaSets().get(0);
		assertEquals("Example Set", set.mName);
		assertEquals(3, set.getNumItems());
		controller.pause().stop().destroy();
	}

	@Test
	public void pagesScrollToTheIndexSetAndKeepTheirRangeWhenTheCountIsSetAgain() {
		final PageScrollView pages = launch().get().getPageScrollView();
		// setPageIndex scrolls, and a second of looper time lets the scroll finish, so scrollX
		// equals page 1's left edge.
		pages.setPageIndex(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pages.getPageIndex());
		assertEquals(pages.getPage(1).getLeft(), pages.getScrollX());

		// Setting the same count again must keep the range: scrolling away and back still ends at
		// page 1's left edge.
		pages.setPageCount(2);
		pages.scrollToPage(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pages.scrollToPage(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(pages.getPage(1).getLeft(), pages.getScrollX());
	}

	@Test
	public void longPressOnAFullPageAddsNothing() {
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		final HomeActivity home = launch().get();
		// Page 1 is shown and has no free cell, so the long press is refused.
		home.getPageScrollView().scrollToPage(1);
		home.openAllPlugIns();
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> before = storedKeys();

		// A false answer means nothing was added. The drawer stays open, and the stored rows and
		// page 1's four shortcuts are unchanged.
		assertFalse(longPress((AllPlugInsGridView) home.findViewById(R.id.plugIns), 0));
		assertTrue(home.isAllPlugInsOpen());
		assertEquals(before, storedKeys());
		assertEquals(4, home.getShortcutNames(1).size());
	}

	@Test
	public void uninstallingAPlugInPackageRemovesItsShortcuts() {
		StartHomeScreen.installExamplePlugIn();
		final HomeActivity home = launch().get();
		// addShortcut returns non-null when it places the plug-in. It takes the first free cell,
		// (1,2) of page 0, which the checks below expect to be emptied.
		assertNotNull(home.addShortcut(PlugInManager.getInstance().getPlugIn(EXAMPLE)));
		assertTrue(home.getShortcutNames(0).contains("Example Plug-in"));

		// The package is removed from the package manager before the broadcast, so home finds it
		// gone when it handles ACTION_PACKAGE_REMOVED.
		shadowOf(mApp.getPackageManager()).removePackage(EXAMPLE);
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + EXAMPLE)));
		// Idling delivers the broadcast to home's receiver on the main thread.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(home.getShortcutNames(0).contains("Example Plug-in"));
		// The cell is emptied, the stored row is deleted and the drawer no longer lists the
		// plug-in.
		assertNull(home.getShortcutView(0, 1, 2));
		assertFalse(storedKeys().contains(EXAMPLE));
		assertFalse(home.getDrawerPlugIns().toString().contains("Example Plug-in"));
	}

	private static int indexOf(List<PlugInProxy> plugIns, String name) {
		for (int i = 0; i < plugIns.size(); i++) {
			if (name.equals(plugIns.get(i).getPlugInName())) {
				return i;
			}
		}
		// Throwing instead of returning -1 makes the failure list the drawer's contents.
		throw new AssertionError(name + " not in " + plugIns);
	}

	/** A long press on a drawer item, as the grid's own listener gets it. */
	private static boolean longPress(AllPlugInsGridView grid, int position) {
		// Children are indexed from the first visible position, so the item must be on screen;
		// otherwise getChildAt returns null and the next line fails.
		final View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
		assertTrue(item.isInTouchMode());
		final AdapterView.OnItemLongClickListener listener = grid.getOnItemLongClickListener();
		// Calls the grid's own long-click listener with the item's id and returns its answer.
		return listener.onItemLongClick(grid, item, position, grid.getItemIdAtPosition(position));
	}
}
