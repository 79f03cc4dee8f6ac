/*
 * Robolectric tests of the add-on screens, run against a test server (sServer) and against
 * packages put into the shadow package manager by PlugInManagerTest's install helper. They check
 * three things. Settings opens a tab host with Installed and Get More Add-ons tabs. The Installed
 * list shows rows and a context menu per row whose items start the expected intents. Get More
 * Add-ons pages through the server's catalogue ten at a time, shows the update status and
 * downloads each icon once. The licence static is reset after every test so one test's licence
 * does not carry into the next.
 */
package com.velrelor.plugin;

import static com.velrelor.plugin.PlugInManagerTest.APP_SIGNATURE;
import static com.velrelor.plugin.PlugInManagerTest.EXAMPLE;
import static com.velrelor.plugin.PlugInManagerTest.LICENCE;
import static com.velrelor.plugin.PlugInManagerTest.install;
import static com.velrelor.plugin.PlugInManagerTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.velrelor.services.CacheManager;
import com.velrelor.services.VelrelorService;
import com.velrelor.util.ObservableArrayList;
import com.velrelor.wallpapers.hd.AppTestCase;
import com.velrelor.wallpapers.hd.Manifest;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.hd.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The plug-in management screens: the tabs, the Installed tab and Get More Add-ons. */
@SuppressWarnings("deprecation")
public class PlugInManagementActivityTest extends AppTestCase {
	/**
	 * The empty view's text shows the load state even while rows are present: LOADING while a page
	 * request runs, NO_ADD_ONS otherwise.
	 */
	private static final String LOADING = "Loading...";
	private static final String NO_ADD_ONS = "No add-ons available.";

	private final Application mApp = RuntimeEnvironment.getApplication();

	@After
	public void dropLicence() {
		// The licence is held in a static field, so it must be cleared or a licence found in one
		// test would leak into the next.
		ReflectionHelpers.setStaticField(PattayaApplication.class, "sLicense", null);
	}

	@Test
	public void settingsOpensTheInstalledAndGetMoreAddOnsTabs() {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The preference carries an explicit intent, which is checked by its component class.
		final Intent open = settings.findPreference("plug-in-management").getIntent();
		assertEquals(PlugInManagementActivity.class.getName(), open.getComponent().getClassName());

		final TabHost tabs = Robolectric.buildActivity(PlugInManagementActivity.class, open).setup().get()
				.getTabHost();
		// The Installed tab is the one opened first.
		assertEquals("installed", tabs.getCurrentTabTag());
		assertEquals(InstalledPlugInsActivity.class.getName(), shadowOf(shadowOf(tabs)
				.getSpecByTag("installed")).getContentAsIntent().getComponent().getClassName());
		assertEquals(AllPlugInsActivity.class.getName(), shadowOf(shadowOf(tabs)
				.getSpecByTag("Get More Add-ons")).getContentAsIntent().getComponent().getClassName());
	}

	/**
	 * SignedApp gives the app the same signature that the licence package is installed with below.
	 */
	@Test
	@Config(application = PlugInManagerTest.SignedApp.class)
	public void installedTabListsPlugInsAndItsMenuActsOnThem() {
		install(EXAMPLE, "Example Plug-in", 1, Manifest.permission.PLUG_IN_APPLICATION, null, true);
		install(LICENCE, "Velrelor Licence", 1, Manifest.permission.PLUG_IN_LICENSE, APP_SIGNATURE, true);
		final InstalledPlugInsActivity installed = Robolectric.buildActivity(InstalledPlugInsActivity.class)
				.setup().get();
		final ListView list = installed.getListView();
		final List<PlugInProxy> rows = new ArrayList<PlugInProxy>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((PlugInProxy) list.getItemAtPosition(i));
		}
		assertEquals(List.of("Example Plug-in", "Velrelor Licence"), names(rows)); // no SD-card set

		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("Example Plug-in", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Version 1.0", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(android.R.id.icon)).getDrawable());
		// a title id of 0, which is optional, binds the name to text1
		final PlugInAdapter untitled = new PlugInAdapter(installed, new ObservableArrayList<PlugInProxy>(rows),
				R.layout.plug_in_list_item, 0, android.R.id.text2, android.R.id.icon);
		assertEquals("Example Plug-in", text(untitled.getView(0, null, list), android.R.id.text1));

		// Cleared, so getNextStartedActivity returns the intent that this click starts and not an
		// earlier one.
		shadowOf(mApp).clearNextStartedActivities();
		list.performItemClick(row, 0, 0);
		assertEquals("market://details?id=" + EXAMPLE, shadowOf(mApp).getNextStartedActivity().getDataString());

		assertEquals(List.of(5, 1, 4), menuIds(installed, 0)); // Start, Settings, Uninstall
		assertEquals(List.of(6, 4), menuIds(installed, 1)); // About, Uninstall

		// select returns the intent started by the chosen item. Item 5 starts the plug-in's main
		// activity inside the plug-in's own package.
		final Intent start = select(installed, 0, 5);
		assertEquals(Intent.ACTION_MAIN, start.getAction());
		assertEquals(EXAMPLE, start.getPackage());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, select(installed, 0, 1).getAction());
		final Intent uninstall = select(installed, 0, 4);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + EXAMPLE, uninstall.getDataString());
		// About on the licence row opens that package's LicenseActivity by component name.
		assertEquals(LICENCE + ".LicenseActivity", select(installed, 1, 6).getComponent().getClassName());
	}

	@Test
	public void getMoreAddOnsPagesTheServersAddOnsWithIconAndStatus() {
		install(EXAMPLE, "Example Plug-in", 1, Manifest.permission.PLUG_IN_APPLICATION, null, true);
		final AllPlugInsActivity addOns = Robolectric.buildActivity(AllPlugInsActivity.class).setup().get();
		final ListView list = addOns.getListView();
		final TextView empty = (TextView) list.getEmptyView();
		// Waits until the first page of ten add-ons has been added to the list.
		waitFor(() -> list.getAdapter().getCount() == 10);
		// With rows present, the empty view already reads No add-ons, meaning no load is running.
		assertEquals(NO_ADD_ONS, empty.getText().toString());

		final int example = position(list, "Example Plug-in");
		View row = list.getAdapter().getView(example, null, list);
		assertEquals("Update available", text(row, R.id.status));
		assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.score)).getRating(), 0.11f);
		// Any other row (the first, unless the plug-in is first) is not installed and reads
		// Available.
		assertEquals("Available", text(list.getAdapter().getView(example == 0 ? 1 : 0, null, list), R.id.status));
		waitFor(() -> hasDownloadedIcon(list, example));
		// The icon is also written to the temp directory's addon_icons folder, named after the
		// package.
		assertTrue(new File(CacheManager.getInstance().getVelrelorTempDir(),
				"images/addon_icons/" + EXAMPLE + ".png").isFile());

		shadowOf(mApp).clearNextStartedActivities();
		list.performItemClick(row, example, example);
		assertEquals("market://details?id=" + EXAMPLE, shadowOf(mApp).getNextStartedActivity().getDataString());

		// scrolling to the end asks for the next page, one request at a time, until a short page
		addOns.onScroll(list, 0, 5, 10);
		assertEquals(NO_ADD_ONS, empty.getText().toString());
		// Here 0 + 10 reaches the total of 10, so the second page is requested and the empty view
		// reads Loading.
		addOns.onScroll(list, 0, 10, 10);
		assertEquals(LOADING, empty.getText().toString());
		// A second call while that page loads adds no request, as the page list checked below
		// shows.
		addOns.onScroll(list, 0, 10, 10);
		waitFor(() -> list.getAdapter().getCount() == 20);
		addOns.onScroll(list, 10, 10, 20);
		// The third page holds only 6 items, a short page, so a total of 26 is the end.
		waitFor(() -> list.getAdapter().getCount() == 26);
		// 16 + 10 reaches 26 but asks for nothing, because the short page ended the catalogue.
		addOns.onScroll(list, 16, 10, 26);
		assertEquals(NO_ADD_ONS, empty.getText().toString());
		// Exactly three requests, showing that neither the repeated scroll nor the scroll after
		// the short page sent one.
		assertEquals(List.of("start=1&end=10", "start=11&end=20", "start=21&end=30"), addOnPages());

		// Refresh starts again from the first page; the updated plug-in now reads installed and
		// its icon comes from the cache
		install(EXAMPLE, "Example Plug-in", 2, Manifest.permission.PLUG_IN_APPLICATION, null, false);
		addOns.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		// Refresh empties the list at once and reads Loading until the first page comes back.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(LOADING, empty.getText().toString());
		waitFor(() -> list.getAdapter().getCount() == 10);
		// Index 3 is the fourth page request, the one refresh made, starting again from 1.
		assertEquals("start=1&end=10", addOnPages().get(3));
		assertEquals("Installed", text(list.getAdapter().getView(example, null, list), R.id.status));
		waitFor(() -> hasDownloadedIcon(list, example));
		// Only one icon request in all: after the refresh, the icon comes from the disk cache
		// instead of being downloaded again.
		assertEquals(1, sServer.getRequests().stream()
				.filter(r -> r.contains("/images/addon/" + EXAMPLE + ".png")).count());
	}

	@Test
	public void refreshWhileAPageIsLoadingShowsTheFirstPageAgain() {
		final AllPlugInsActivity addOns = Robolectric.buildActivity(AllPlugInsActivity.class).setup().get();
		final ListView list = addOns.getListView();
		waitFor(() -> list.getAdapter().getCount() == 10);
		// The first row's title, kept to show afterwards that refresh displays page one and not
		// page two.
		final String first = text(list.getAdapter().getView(0, null, list), R.id.title);

		// Scrolls to the end so that page two is still loading when refresh is chosen.
		addOns.onScroll(list, 0, 10, 10);
		addOns.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		waitFor(() -> list.getAdapter().getCount() == 10);
		// Ten rows with the same first title, so the list shows page one and not page two added to
		// it.
		assertEquals(first, text(list.getAdapter().getView(0, null, list), R.id.title));
		final List<String> pages = addOnPages();
		// The last two requests show that page two was asked for first and refresh's page one
		// after it.
		assertEquals(List.of("start=11&end=20", "start=1&end=10"), pages.subList(pages.size() - 2, pages.size()));
	}

	@Test
	public void aFailedPageEndsLoadingAndRefreshTriesAgain() {
		// Points the service at a local port with nothing listening, so the first page request
		// fails.
		System.setProperty(VelrelorService.SERVICE_URL_PROPERTY, "http://127.0.0.1:1");
		final AllPlugInsActivity addOns = Robolectric.buildActivity(AllPlugInsActivity.class).setup().get();
		final ListView list = addOns.getListView();
		final TextView empty = (TextView) list.getEmptyView();
		// A failed page ends loading, so the empty view turns to No add-ons with no rows.
		waitFor(() -> NO_ADD_ONS.equals(empty.getText().toString()));
		assertEquals(0, list.getAdapter().getCount());

		// Points back at the test server, so the refresh that follows can succeed.
		System.setProperty(VelrelorService.SERVICE_URL_PROPERTY, sServer.getBaseUrl());
		addOns.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		waitFor(() -> list.getAdapter().getCount() == 10);
	}

	private static List<Integer> menuIds(InstalledPlugInsActivity activity, int position) {
		// A real context menu builder, filled by the activity as it would be on a long press.
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, activity.getListView(),
				new AdapterContextMenuInfo(null, position, position));
		final List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			ids.add(menu.getItem(i).getItemId());
		}
		return ids;
	}

	/** Picks a context menu item on a row; returns the intent it started. */
	private Intent select(InstalledPlugInsActivity activity, int position, int id) {
		final AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position, position);
		shadowOf(mApp).clearNextStartedActivities();
		// An anonymous RoboMenuItem supplies the row's info through getMenuInfo.
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Null if the chosen item started nothing.
		return shadowOf(mApp).getNextStartedActivity();
	}

	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(text(list.getAdapter().getView(i, null, list), R.id.title))) {
				return i;
			}
		}
		// A missing title fails the test, with the title as the message.
		throw new AssertionError(title);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean hasDownloadedIcon(ListView list, int position) {
		final View row = list.getAdapter().getView(position, null, list);
		// While the drawable is still the default app icon resource, the downloaded icon has not
		// been set yet.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable())
				.getCreatedFromResId() != android.R.drawable.sym_def_app_icon;
	}

	private static List<String> addOnPages() {
		final List<String> pages = new ArrayList<String>();
		for (String request : sServer.getRequests()) {
			if (request.startsWith("GET /addons?")) {
				// Example: "GET /addons?start=11&end=20 HTTP/1.1" becomes "start=11&end=20".
				pages.add(request.replaceAll(".*(start=\\d+&end=\\d+).*", "$1"));
			}
		}
		return pages;
	}
}
