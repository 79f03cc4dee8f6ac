/*
 * Tests the screen that picks the source of the automatic wallpaper change. Its list has rows for
 * category and saved wallpapers, then one per wallpaper-set plug-in; each row shows a name, a
 * configuration summary and a check on the chosen source. Picking a row opens that source's
 * configuration (CategoryActivity, a multi-choice dialog of saved folders, or DirectoryBrowser),
 * and the result is fed back with receiveResult. onSave or onCancel ends the screen, and the test
 * then reads what WallpaperSwitchingService stored in preferences. start() opens the screen the
 * way Settings does and lays out its list so that rows can be clicked.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrelor.plugin.AbstractWallpaperSetPlugIn;
import com.velrelor.plugin.PlugInManager;
import com.velrelor.plugin.PlugInProxy;
import com.velrelor.services.CacheManager;
import com.velrelor.services.WallpaperSwitchingService;
import com.velrelor.util.ObservableArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The source of the automatic change (WallpaperSetSourceActivity) and the configurations it starts. */
public class WallpaperSetSourceActivityTest extends AppTestCase {

	/**
	 * Row name of the SD-card wallpaper-set plug-in, which the app's own package provides.
	 */
	private static final String SD_CARD = "Wallpapers in SD card";

	@Test
	public void listsSourcesWithTheStoredOneChecked() {
		Bundle sdCard = new Bundle();
		sdCard.putString("package", app().getPackageName());
		// Stores the SD-card plug-in ("extranal" as spelled in the code) as the active source
		// before the screen opens. No folder is given, so its row is checked yet says not
		// configured.
		PattayaWallpaperSwitchingService.activeSource(app(), "extranal", sdCard);
		WallpaperSetSourceActivity activity = start();
		ListView list = activity.getListView();

		// Two fixed rows plus one per plug-in; only the app's own SD-card plug-in is installed
		// here, giving 3.
		assertEquals(3, list.getCount());
		assertRow(list, 0, app().getString(R.string.source_category), app().getString(R.string.source_category_summary), false);
		assertRow(list, 1, app().getString(R.string.source_saved_wallpapers),
				app().getString(R.string.source_saved_wallpapers_summary), false);
		assertRow(list, 2, SD_CARD, app().getString(R.string.not_configured), true);
	}

	@Test
	public void aPlugInAddedWhileOpenFollowsTheFixedRows() {
		WallpaperSetSourceActivity activity = start();
		// The screen follows this same observable list: after the removal and the sorted re-add,
		// the count is still 3 and the plug-in row is back at position 2.
		ObservableArrayList<PlugInProxy> plugIns = PlugInManager.getInstance().getPlugIns(PlugInManager.PLUG_IN_WALLPAPER_SET);
		PlugInProxy sdCard = plugIns.get(0);
		// as PlugInManager updates a plug-in: removed, then added again in order
		plugIns.remove(sdCard);
		plugIns.sortedAdd(sdCard, PlugInProxy.COMPARATOR);
		ListView list = activity.getListView();
		assertEquals(3, list.getCount());
		// With nothing stored, the check falls on the category row, as the next test also shows.
		assertRow(list, 0, app().getString(R.string.source_category), app().getString(R.string.source_category_summary), true);
		assertRow(list, 2, SD_CARD, app().getString(R.string.not_configured), false);
	}

	@Test
	public void categoryPickIsShownAndSaved() {
		WallpaperSetSourceActivity activity = start();
		ListView list = activity.getListView();
		assertEquals(0, list.getCheckedItemPosition());

		// Row 0 starts CategoryActivity for a result rather than changing anything at once.
		shadowOf(list).performItemClick(0);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CategoryActivity.class.getName(), started.intent.getComponent().getClassName());
		CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class, started.intent).setup().get();
		// The category list's adapter is set only later, so the test waits until it exists before
		// clicking.
		waitFor(() -> categories.getListAdapter() != null);
		shadowOf(categories.getListView()).performItemClick(5); // Cars, the least popular
		// Hands CategoryActivity's result code and intent to the source screen's onActivityResult,
		// as the platform would when the child finishes.
		shadowOf(activity).receiveResult(started.intent, shadowOf(categories).getResultCode(),
				shadowOf(categories).getResultIntent());
		assertRow(list, 0, app().getString(R.string.source_category),
				app().getString(R.string.random_source_config, "Cars"), true);

		// Called directly as the save button's handler would be, with null for the view. It
		// finishes, toasts, and stores source "category" with id 4. List position 5 thus maps to
		// category id 4; the two numbers are not the same.
		activity.onSave(null);
		assertTrue(activity.isFinishing());
		assertEquals(app().getString(R.string.configuration_saved), ShadowToast.getTextOfLatestToast());
		Bundle stored = WallpaperSwitchingService.loadFromPreferences(app());
		assertEquals("category", stored.getString("source"));
		assertEquals(4, stored.getInt("category"));
		assertEquals("Cars", stored.getString("category_name"));
	}

	@Test
	public void savedWallpapersOfferTheFolderAndEachAlbum() {
		CacheManager cache = CacheManager.getInstance();
		// mkdirs returns true only when the folder is newly made, so both albums are absent before
		// this test.
		assertTrue(cache.getSavedAlbumDirectory("City Break").mkdirs());
		assertTrue(cache.getSavedAlbumDirectory("Seaside Trip").mkdirs());
		WallpaperSetSourceActivity activity = start();
		ListView list = activity.getListView();

		// Row 1 opens a multi-choice dialog: the saved-wallpaper folder first, then the albums in
		// no fixed order. That is why they are compared as a set and the album's position is found
		// by indexOf.
		shadowOf(list).performItemClick(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			offered.add(items.getItemAtPosition(i).toString());
		}
		assertEquals(app().getString(R.string.source_saved_wallpapers), offered.get(0));
		assertEquals(new HashSet<String>(Arrays.asList("City Break", "Seaside Trip")),
				new HashSet<String>(offered.subList(1, offered.size())));
		int seaside = offered.indexOf("Seaside Trip");
		// performItemClick acts on the child view at the position, which exists only after measure
		// and layout.
		layout(items);
		shadowOf(items).performItemClick(0);
		shadowOf(items).performItemClick(seaside);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button's click left queued on the main looper before the row
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The summary is the selected_directories string followed by each chosen folder's name and
		// a comma, trailing comma included: the base folder "Wallpapers", then "Seaside Trip".
		assertRow(list, 1, app().getString(R.string.source_saved_wallpapers),
				app().getString(R.string.selected_directories) + "Wallpapers,Seaside Trip,", true);

		activity.onSave(null);
		Bundle stored = WallpaperSwitchingService.loadFromPreferences(app());
		assertEquals("local", stored.getString("source"));
		// Stored under "directorys" (as spelled) as full paths, base folder first, then the album.
		assertArrayEquals(new String[] { cache.getSavedWallpaperDirectory().toString(),
				cache.getSavedAlbumDirectory("Seaside Trip").toString() }, stored.getStringArray("directorys"));

		// shown again as stored
		WallpaperSetSourceActivity again = start();
		assertRow(again.getListView(), 1, app().getString(R.string.source_saved_wallpapers),
				app().getString(R.string.selected_directories) + "Wallpapers,Seaside Trip,", true);
		shadowOf(again.getListView()).performItemClick(1);
		ListView reopened = ShadowAlertDialog.getLatestAlertDialog().getListView();
		layout(reopened);
		assertTrue(reopened.isItemChecked(0));
		assertTrue(reopened.isItemChecked(seaside));
		// The two albums sit at positions 1 and 2, so 3 - seaside is the other one: seaside 2
		// gives 1, and seaside 1 gives 2.
		assertFalse(reopened.isItemChecked(3 - seaside));
	}

	@Test
	public void sdCardFolderIsChosenAndUsedByTheNextChange() throws Exception {
		// The folder browser and the change both work under external storage, which the shadow
		// reports as mounted only after this call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File holiday = new File(Environment.getExternalStorageDirectory(), "Holiday");
		assertTrue(holiday.mkdirs());
		// A 24×16 picture is written, so the size of the wallpaper set later shows that it came
		// from this file.
		Bitmap photo = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(holiday, "beach.png"))) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		WallpaperSetSourceActivity activity = start();
		ListView list = activity.getListView();

		shadowOf(list).performItemClick(2);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DirectoryBrowser.class.getName(), started.intent.getComponent().getClassName());
		DirectoryBrowser browser = Robolectric.buildActivity(DirectoryBrowser.class, started.intent).setup().get();
		ListView folders = browser.getListView();
		// The browser's list items are File objects; only the entry equal to the Holiday folder is
		// clicked.
		for (int i = 0; i < folders.getCount(); i++) {
			if (holiday.equals(folders.getItemAtPosition(i))) shadowOf(folders).performItemClick(i);
		}
		// onDone is called directly, as the button's handler would be; it sets the result that
		// receiveResult then passes on.
		browser.onDone(null);
		shadowOf(activity).receiveResult(started.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertRow(list, 2, SD_CARD, app().getString(R.string.selected_directory, holiday.toString()), true);

		activity.onSave(null);
		assertEquals("extranal", WallpaperSwitchingService.loadFromPreferences(app()).getString("source"));
		// Runs one change with the stored source; the shadow WallpaperManager keeps the bitmap set
		// for FLAG_SYSTEM, so it can be read back.
		assertTrue(WallpaperSwitchingService.changeWallpaper(app()));
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(24, wallpaper.getWidth());
		assertEquals(16, wallpaper.getHeight());

		// the SD-card set's clean-up forgets its folder only, not the app's other settings
		((PattayaApplication) app()).setShowTopAppNewMarkIcon(false);
		// The SD-card set is looked up by the app's own package name; after cleanUp its
		// description goes back to not_configured.
		AbstractWallpaperSetPlugIn sdCard = PlugInManager.getInstance().getWallpaperSetPlugIn(app().getPackageName());
		sdCard.cleanUp(app());
		assertFalse(((PattayaApplication) app()).isShowTopAppNewMarkIcon());
		assertEquals(app().getString(R.string.not_configured), sdCard.getConfigurationDescription());
	}

	@Test
	public void cancelLeavesTheStoredSource() {
		Bundle nature = new Bundle();
		nature.putInt("category", 1);
		nature.putString("category_name", "Nature");
		PattayaWallpaperSwitchingService.activeSource(app(), "category", nature);
		WallpaperSetSourceActivity activity = start();
		assertRow(activity.getListView(), 0, app().getString(R.string.source_category),
				app().getString(R.string.random_source_config, "Nature"), true);

		// Opening the saved-wallpapers dialog and confirming it changes only the choice on screen;
		// nothing reaches preferences until onSave.
		shadowOf(activity.getListView()).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Cancel finishes with the not-saved toast, and the stored source stays category 1 with no
		// directory list.
		activity.onCancel(null);
		assertTrue(activity.isFinishing());
		assertEquals(app().getString(R.string.configuration_not_saved), ShadowToast.getTextOfLatestToast());
		Bundle stored = WallpaperSwitchingService.loadFromPreferences(app());
		assertEquals("category", stored.getString("source"));
		assertEquals(1, stored.getInt("category"));
		assertFalse(stored.containsKey("directorys"));
	}

	/**
	 * Opened with the intent the Settings screen uses for the "auto_change_source" entry; the list
	 * is then laid out so its rows can be clicked.
	 */
	private static WallpaperSetSourceActivity start() {
		WallpaperSetSourceActivity activity = Robolectric.buildActivity(WallpaperSetSourceActivity.class,
				SettingsActivityTest.openedFromSettings("auto_change_source")).setup().get();
		layout(activity.getListView());
		return activity;
	}

	private static void layout(ListView list) {
		// An exact 480×800 measure and layout gives the list child views for its visible rows,
		// which the item clicks need.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** The row as the list shows it: name, summary and check mark. */
	private static void assertRow(ListView list, int position, String name, String summary, boolean checked) {
		// A fresh row is built from the adapter with no view to reuse, so it shows the adapter's
		// current state whatever the list has laid out. text1 is the CheckedTextView that carries
		// the check.
		View row = list.getAdapter().getView(position, null, list);
		CheckedTextView text1 = row.findViewById(android.R.id.text1);
		assertEquals(name, text1.getText().toString());
		assertEquals(summary, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(checked, text1.isChecked());
	}

	/**
	 * The Robolectric application, the same one the activities and the wallpaper service run
	 * against.
	 */
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
