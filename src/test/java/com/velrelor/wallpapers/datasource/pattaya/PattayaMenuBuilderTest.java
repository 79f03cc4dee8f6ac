/*
 * Drives the gallery activity under Robolectric and checks what its fullscreen and selection menus
 * do to the device and to the test server in sServer. The helpers chain in one order: openCategory
 * or openRecentAlbums builds the launch intent, loaded waits for the first sets, openSet taps into
 * a set's grid, fullscreen taps one wallpaper, and more picks an option from the fullscreen More
 * popup. Each test then checks the outcome through Robolectric shadows: the system wallpaper
 * bitmap, files under the save folders, notifications, started intents and the server's report
 * log. Toasts are read as the latest one shown, so a test that expects two results resets the
 * toast shadow in between.
 */
package com.velrelor.wallpapers.datasource.pattaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Adapter;
import android.widget.ListView;

import com.velrelor.services.CacheManager;
import com.velrelor.services.WallpaperSwitchingService;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.AppTestCase;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.hd.ShowSaveWallpaper;
import com.velrelor.wallpapers.layer.GridLayer;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The gallery's actions on server wallpapers and albums, from the HUD's menus. */
public class PattayaMenuBuilderTest extends AppTestCase {
	/**
	 * Category number sent as the "category" extra; the share and description links asserted below
	 * carry it after "c_".
	 */
	private static final int CITIES = 5;
	private static final long CITY_LIGHTS = 1017;
	private static final long LOST_LIGHTHOUSE = 1029; // its full image is missing on the server
	private static final long WINTER_PEAKS = 5004; // wallpapers 1005 and 1009

	/**
	 * The test application, used to build intents and to reach the package manager shadow.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The gallery as the home screen opens it on a picked category. */
	private Gallery openCategory(int category, String title) {
		final Intent intent = new Intent(mApp, Gallery.class);
		intent.setAction(Gallery.ACTION_VIEW_ONLINE_WALLPAPERS);
		// "wallpaper" opens a category's wallpapers straight into a grid, whereas openRecentAlbums
		// passes "album" and lands on a list of sets.
		intent.putExtra("scope", "wallpaper");
		intent.putExtra("category", category);
		intent.putExtra("category_title", title);
		return loaded(intent);
	}

	/** The gallery as the home screen's Recent Albums shortcut opens it. */
	private Gallery openRecentAlbums() {
		final Intent intent = new Intent(mApp, Gallery.class);
		intent.setAction(Gallery.ACTION_VIEW_ONLINE_WALLPAPERS);
		intent.putExtra("scope", "album");
		intent.putExtra("options", "recent");
		intent.putExtra("category", 0);
		intent.putExtra("search", false);
		// Items 1 to 12 are the first album page, the same range GalleryTest expects in the albums
		// request.
		intent.putExtra("start_index", 1);
		intent.putExtra("end_index", 12);
		return loaded(intent);
	}

	/**
	 * setup() runs the activity through create, start and resume. The wait needs at least one set
	 * as well as the loaded flag, so no test starts on an empty feed.
	 */
	private Gallery loaded(Intent intent) {
		final Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
		waitFor(() -> gallery.getFeed().hasLoadedSets() && gallery.getFeed().getNumMediaSets() > 0);
		return gallery;
	}

	/** Opens the set with this id in the grid (state 1) and waits for its items. */
	private MediaSet openSet(Gallery gallery, long setId) {
		final MediaFeed feed = gallery.getFeed();
		final GridLayer grid = gallery.getGridLayer();
		// The wanted set may arrive after the first ones, so its presence is awaited before it is
		// looked up.
		waitFor(() -> feed.getMediaSet(setId) != null);
		final MediaSet set = feed.getMediaSet(setId);
		// A category gallery already shows its set as a grid, so the tap only happens while the
		// list of sets is on screen; the set's position in the feed list is its tap index.
		if (grid.getState() == GridLayer.STATE_MEDIA_SETS) {
			grid.tapGesture(feed.getMediaSets().indexOf(set), false);
		}
		// Waits for the full expected count, not just the first items, and requires at least one,
		// so a set that expects zero items never counts as loaded.
		waitFor(() -> set.getNumItems() > 0 && set.getNumItems() == set.getNumExpectedItems());
		assertEquals(GridLayer.STATE_GRID_VIEW, grid.getState());
		return set;
	}

	/** Shows the wallpaper with this id fullscreen and gives the HUD. */
	private HudLayer fullscreen(Gallery gallery, long id) {
		final GridLayer grid = gallery.getGridLayer();
		// tapGesture picks grid items, so a picture already fullscreen is left first and the grid
		// is reached again.
		if (grid.getState() == GridLayer.STATE_FULL_SCREEN) {
			grid.onBackPressed();
		}
		if (grid.getState() == GridLayer.STATE_MEDIA_SETS) {
			// On the list of sets, the first set is opened so there is a grid to tap in.
			openSet(gallery, gallery.getFeed().getMediaSets().get(0).mId);
		}
		final MediaSet set = gallery.getFeed().getCurrentSet();
		// The wallpaper may only arrive on a later page, so the wait repeats until indexOf stops
		// answering -1.
		waitFor(() -> indexOf(set, id) >= 0);
		grid.tapGesture(indexOf(set, id), false);
		assertEquals(GridLayer.STATE_FULL_SCREEN, grid.getState());
		assertEquals(id, grid.getCurrentItem().mId);
		return grid.getHud();
	}

	/**
	 * Linear scan of the set's loaded items; -1 means the id is not loaded (yet).
	 */
	private static int indexOf(MediaSet set, long id) {
		for (int i = 0; i < set.getNumItems(); i++) {
			if (set.getItem(i).mId == id) {
				return i;
			}
		}
		return -1;
	}

	/** Runs an option of the fullscreen More menu. */
	private static void more(HudLayer hud, int option) {
		// Entry 2 of the fullscreen bar is More; entries 0 and 1 are used in the tests below for
		// set-as-wallpaper and share.
		hud.getFullscreenMenu().selectMenu(2);
		hud.getFullscreenMenu().getPopupMenu().selectOption(option);
	}

	/** Waits for the toast that ends a set-as-wallpaper and gives its text. */
	private static String setAsResult(Context context) {
		// Either string ends the wait, because the latest toast is the only result the action
		// shows; a toast left from an earlier attempt would end it at once, which is why the first
		// test resets the shadow before its second attempt.
		final String success = context.getString(R.string.set_as_wallpaper_success);
		final String failure = context.getString(R.string.set_as_wallpaper_failed);
		waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast())
				|| failure.equals(ShadowToast.getTextOfLatestToast()));
		return ShadowToast.getTextOfLatestToast();
	}

	private static Bitmap systemWallpaper(Context context) {
		// Reads the bitmap the WallpaperManager shadow holds for the home screen; null until
		// something has been set.
		return shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	/** Makes an app that takes ACTION_SEND of this type, so it shows in the chooser. */
	private void installShareApp(String packageName, String type) throws Exception {
		// The activity is registered with an ACTION_SEND filter in the default category and of the
		// given type, so an implicit share intent of that type resolves to it.
		final ComponentName component = new ComponentName(packageName, packageName + ".Share");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(component);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void setAsWallpaperSetsTheImageOrToastsTheFailure() {
		final Gallery gallery = openCategory(CITIES, "Cities");

		fullscreen(gallery, CITY_LIGHTS).getFullscreenMenu().selectMenu(0);
		assertEquals(gallery.getString(R.string.set_as_wallpaper_success), setAsResult(gallery));
		final Bitmap set = systemWallpaper(gallery);
		assertNotNull(set);
		assertEquals(480, set.getWidth());

		ShadowToast.reset();
		fullscreen(gallery, LOST_LIGHTHOUSE).getFullscreenMenu().selectMenu(0);
		assertEquals(gallery.getString(R.string.set_as_wallpaper_failed), setAsResult(gallery));
		// Identity, not equality: the failed attempt left the earlier bitmap object in place.
		assertTrue(systemWallpaper(gallery) == set);
	}

	@Test
	public void settingAnAlbumAsWallpaperAsksToSaveItFirstThenMakesItTheSource() {
		final Gallery gallery = openRecentAlbums();
		final MediaSet album = openSet(gallery, WINTER_PEAKS);
		final GridLayer grid = gallery.getGridLayer();
		final File folder = CacheManager.getInstance().getSavedAlbumDirectory(album.mName);
		folder.mkdirs(); // an empty folder is no saved album

		// Not saved: asks to save it, and the source stays; yes saves it.
		grid.tapGesture(0, true);
		// In an album's items, bottom entry 0 is set-the-album-as-wallpaper (see the album menu
		// checks in GalleryTest).
		grid.getHud().getSelectionMenuBottom().selectMenu(0);
		// Runs the queued main-thread work so the question dialog is created before it is read.
		shadowOf(gallery.getMainLooper()).idle();
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gallery.getString(R.string.set_album_as_wallpaper_message),
				shadowOf(ask).getMessage().toString());
		assertEquals("", WallpaperSwitchingService.loadFromPreferences(gallery).getString("source"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The save runs in the background, so the test waits on the saved flag; isAlbumSaved takes
		// an int id, hence the cast.
		waitFor(() -> CacheManager.getInstance().isAlbumSaved((int) WINTER_PEAKS, album.mName));

		// Saved: it becomes the switching source "local" with its folder.
		grid.tapGesture(0, true);
		grid.getHud().getSelectionMenuBottom().selectMenu(0);
		shadowOf(gallery.getMainLooper()).idle();
		assertEquals(gallery.getString(R.string.set_album_as_wallpaper_success), ShadowToast.getTextOfLatestToast());
		final Bundle source = WallpaperSwitchingService.loadFromPreferences(gallery);
		assertEquals(WallpaperSwitchingService.SOURCE_LOCAL, source.getString("source"));
		// The saved album's folder is the only directory the switching service is given.
		assertEquals(Arrays.asList(folder.toString()),
				Arrays.asList(source.getStringArray(WallpaperSwitchingService.KEY_DIRECTORYS)));
	}

	@Test
	public void saveStoresTheWallpaperAndItsNotificationOpensTheSavedWallpapers() {
		final Gallery gallery = openCategory(CITIES, "Cities");
		// More option 0 saves the shown wallpaper.
		more(fullscreen(gallery, CITY_LIGHTS), 0);

		// The file is named after the wallpaper's caption plus ".jpg" under the app's wallpaper
		// folder.
		final File saved = new File(PattayaApplication.WALLPAPER_PATH, "City Lights.jpg");
		final NotificationManager nm = (NotificationManager) gallery.getSystemService(Context.NOTIFICATION_SERVICE);
		// Saving finishes off the main thread, so both the file and its notification are awaited
		// together.
		waitFor(() -> saved.isFile() && shadowOf(nm).getAllNotifications().size() > 0);
		assertTrue(saved.length() > 0);

		final Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// The content intent is a PendingIntent; its shadow gives back the intent it wraps.
		final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ShowSaveWallpaper.class.getName(), tap.getComponent().getClassName());
		assertEquals(saved.getPath(), tap.getStringExtra("path"));

		// ShowSaveWallpaper starts from the tapped notification's intent and forwards the path to
		// the gallery's saved-wallpapers view as the intent's data.
		final ShowSaveWallpaper show = Robolectric.buildActivity(ShowSaveWallpaper.class, tap).setup().get();
		final Intent opened = shadowOf(show).getNextStartedActivity();
		assertEquals(Gallery.class.getName(), opened.getComponent().getClassName());
		assertEquals(Gallery.ACTION_VIEW_SAVED_WALLPAPERS, opened.getAction());
		assertEquals(saved.getPath(), opened.getData().getPath());
	}

	@Test
	public void savingAWallpaperWhoseImageIsMissingSavesNothing() {
		final Gallery gallery = openCategory(CITIES, "Cities");
		more(fullscreen(gallery, LOST_LIGHTHOUSE), 0);

		// The failure text is formatted with the wallpaper's caption.
		final String failed = gallery.getString(R.string.download_wallpaper_failed, "Lost Lighthouse");
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// No partial file is left under the expected name, and no notification is posted either.
		assertFalse(new File(PattayaApplication.WALLPAPER_PATH, "Lost Lighthouse.jpg").exists());
		final NotificationManager nm = (NotificationManager) gallery.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void saveAlbumStoresEveryWallpaperInItsFolder() {
		final Gallery gallery = openRecentAlbums();
		final MediaSet album = openSet(gallery, WINTER_PEAKS);
		final GridLayer grid = gallery.getGridLayer();

		grid.tapGesture(0, true);
		// Bottom entry 2 is More for an album's items; its option 1 saves the whole album.
		grid.getHud().getSelectionMenuBottom().selectMenu(2);
		grid.getHud().getSelectionMenuBottom().getPopupMenu().selectOption(1);

		final File folder = CacheManager.getInstance().getSavedAlbumDirectory(album.mName);
		// The album holds two wallpapers, so the wait needs both the saved flag and two files in
		// the folder.
		waitFor(() -> CacheManager.getInstance().isAlbumSaved((int) WINTER_PEAKS, album.mName)
				&& folder.list().length == 2);
		final String[] names = folder.list();
		// File.list gives no order, so names are sorted before comparing.
		Arrays.sort(names);
		assertEquals(Arrays.asList("Snow Owl.jpg", "Snowy Mountain.jpg"), Arrays.asList(names));
	}

	@Test
	public void shareSendsTitleAndLinkLinesWithTheFooterToThePickedApp() throws Exception {
		installShareApp("com.example.mail", "text/plain");
		installShareApp("com.example.chat", "text/plain");
		installShareApp("com.example.photos", "image/*"); // takes no text: not listed
		final Gallery gallery = openCategory(CITIES, "Cities");

		fullscreen(gallery, CITY_LIGHTS).getFullscreenMenu().selectMenu(1);
		shadowOf(gallery.getMainLooper()).idle();
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		final Adapter apps = shadowOf(chooser).getAdapter();
		// Only the two text/plain apps are listed, because the share sends text.
		assertEquals(2, apps.getCount());
		// The second entry is picked; the sent intent's package must be that entry's, not the
		// first one's.
		shadowOf(chooser).clickOnItem(1);
		shadowOf(gallery.getMainLooper()).idle();

		final Intent sent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(((ResolveInfo) apps.getItem(1)).activityInfo.packageName,
				sent.getComponent().getPackageName());
		// The text is "caption : link", a blank line, then the footer string; the link carries the
		// caption in lower case with underscores, the id, and the category with its sort order.
		assertEquals("City Lights : http://m.pictureshare.example/wallpaper/city_lights/1017/c_5_recent\n\n"
				+ gallery.getString(R.string.share_body_footer), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareOfSeveralSelectedWallpapersSendsALineForEach() throws Exception {
		installShareApp("com.example.mail", "text/plain");
		final Gallery gallery = openCategory(CITIES, "Cities");
		final MediaSet set = openSet(gallery, gallery.getFeed().getMediaSets().get(0).mId);
		final GridLayer grid = gallery.getGridLayer();

		grid.tapGesture(0, true);
		// Both taps pass true, so items 0 and 1 end up selected together.
		grid.tapGesture(1, true);
		// The share menu's action is run directly instead of tapping its button.
		grid.getHud().getShareMenu().onSelect.run();
		shadowOf(gallery.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(gallery.getMainLooper()).idle();

		// Only the first two lines are checked: one per selected wallpaper, in selection order,
		// before the footer.
		final String[] lines = shadowOf(gallery).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).split("\n");
		for (int i = 0; i < 2; i++) {
			final String title = set.getItem(i).mCaption;
			// The expected link is built the way the share builds it: spaces become underscores
			// and the caption is lower-cased, followed by the id and the category part.
			assertEquals(title + " : http://m.pictureshare.example/wallpaper/" + title.replace(' ', '_').toLowerCase()
					+ "/" + set.getItem(i).mId + "/c_5_recent", lines[i]);
		}
	}

	@Test
	public void shareInAlbumModeSendsTheAlbumLink() throws Exception {
		installShareApp("com.example.mail", "text/plain");
		final Gallery gallery = openRecentAlbums();
		openSet(gallery, WINTER_PEAKS);
		final GridLayer grid = gallery.getGridLayer();

		// The album menus hold no Share entry: the HUD's own Share menu runs the share here.
		grid.tapGesture(0, true);
		grid.getHud().getShareMenu().onSelect.run();
		shadowOf(gallery.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(gallery.getMainLooper()).idle();

		final Intent sent = shadowOf(gallery).getNextStartedActivity();
		// An album share sends the server's base address with the album path and id, then the same
		// footer as a wallpaper share.
		assertEquals(sServer.getBaseUrl() + "/share/album/" + WINTER_PEAKS + "\n\n"
				+ gallery.getString(R.string.share_body_footer), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reportSendsEachReasonToTheServerOrOpensAnEmail() {
		final Gallery gallery = openCategory(CITIES, "Cities");
		// The report dialog closes after each pick, so every reason reopens it through fullscreen
		// and More option 2.
		for (int reason = 0; reason < 4; reason++) {
			more(fullscreen(gallery, CITY_LIGHTS), 2);
			shadowOf(gallery.getMainLooper()).idle();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			final ListView list = dialog.findViewById(R.id.lv_list);
			assertEquals(4, list.getAdapter().getCount());
			// Position and row id are both the reason number.
			list.performItemClick(null, reason, reason);
			assertFalse(dialog.isShowing());
		}
		// Only reasons 1 to 3 reach the server, each logged as "id:reason"; reason 0 instead
		// starts the e-mail intent checked below.
		waitFor(() -> sServer.getReports().size() == 3);
		assertEquals(Arrays.asList("1017:1", "1017:2", "1017:3"), sServer.getReports());

		// The only activity the loop started is reason 0's mail compose, with the wallpaper id in
		// its subject.
		final Intent mail = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(gallery.getString(R.string.report_subject, 1017), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void descriptionAndRelatedOpenTheirPages() {
		final Gallery gallery = openCategory(CITIES, "Cities");

		// More option 3 opens the description page; option 4 below opens a search for related
		// wallpapers by caption.
		more(fullscreen(gallery, CITY_LIGHTS), 3);
		shadowOf(gallery.getMainLooper()).idle();
		Intent page = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://m.wallpaper-portal.example/wallpaper/city_lights/1017/c_5_recent",
				page.getDataString());

		more(fullscreen(gallery, CITY_LIGHTS), 4);
		page = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://services.wallpaper-portal.example/view/mobilesite/Android/wallpapers"
				+ "?type=search&q=City%20Lights&o=recent&p=1", page.getDataString());
		// Each option started exactly one activity; nothing else is queued.
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}
}
