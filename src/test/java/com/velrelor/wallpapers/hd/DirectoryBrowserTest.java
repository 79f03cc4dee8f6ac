/*
 * Exercises DirectoryBrowser, the folder picker, over a small tree made in the test's
 * external-storage folder: Pictures/Holiday and Music under the root. The helpers act as a user
 * would. open clicks the row with a given name, go types a path and sends IME_ACTION_GO, path
 * reads the path field, and names renders each row to read its text. The tests check that browsing
 * stays under the root, that typed paths are normalised and checked, and that Done returns the
 * current folder as a file Uri.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The folder picker of the SD-card wallpaper set (DirectoryBrowser). */
public class DirectoryBrowserTest extends AppTestCase {
	/**
	 * Root of external storage; AppTestCase's shadow places it in this test's temp folder.
	 */
	private File mRoot;
	private File mHoliday;

	@Before
	public void makeFolders() {
		// The storage state is set to mounted before any browser starts; one test switches it to
		// removed later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mRoot = Environment.getExternalStorageDirectory();
		mHoliday = new File(mRoot, "Pictures/Holiday");
		// mkdirs must return true, which also shows the folder did not already exist.
		assertTrue(mHoliday.mkdirs());
		assertTrue(new File(mRoot, "Music").mkdirs());
	}

	@Test
	public void walksFoldersAndReturnsTheChosenOne() {
		DirectoryBrowser browser = Robolectric.buildActivity(DirectoryBrowser.class).setup().get();
		assertEquals(mRoot.toString(), path(browser));
		List<String> names = names(browser);
		// Music coming before Pictures shows the folders are listed in name order. The failure
		// message includes the full list.
		assertTrue(names.toString(), names.indexOf("Music") >= 0 && names.indexOf("Music") < names.indexOf("Pictures"));

		open(browser, "Pictures");
		open(browser, "Holiday");
		assertEquals(mHoliday.toString(), path(browser));
		// Holiday has no subfolders, so the list is empty.
		assertTrue(names(browser).isEmpty());

		browser.onBack(null);
		assertEquals(new File(mRoot, "Pictures").toString(), path(browser));
		browser.onBack(null);
		assertEquals(mRoot.toString(), path(browser));
		// A third back press at the root stays there and shows the sdcard_only toast, because the
		// browser never goes above the root.
		browser.onBack(null);
		assertEquals(mRoot.toString(), path(browser));
		assertEquals(app().getString(R.string.sdcard_only), ShadowToast.getTextOfLatestToast());

		open(browser, "Pictures");
		// onHome jumps back to the root from any depth.
		browser.onHome(null);
		assertEquals(mRoot.toString(), path(browser));
		open(browser, "Pictures");
		open(browser, "Holiday");
		// Done returns the folder being shown, as a file Uri in the result's data.
		browser.onDone(null);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(Uri.fromFile(mHoliday), shadowOf(browser).getResultIntent().getData());
	}

	@Test
	public void typedPathMustBeAFolderUnderTheRoot() {
		DirectoryBrowser browser = Robolectric.buildActivity(DirectoryBrowser.class).setup().get();

		go(browser, mHoliday.toString());
		assertEquals(mHoliday.toString(), path(browser));
		assertTrue(names(browser).isEmpty());

		// The app's files folder lies outside external storage, so typing it is refused.
		File outside = app().getFilesDir();
		go(browser, outside.toString());
		assertEquals(app().getString(R.string.sdcard_only), ShadowToast.getTextOfLatestToast());
		go(browser, new File(mRoot, "Nowhere").toString());
		assertEquals(app().getString(R.string.invalid_directory, new File(mRoot, "Nowhere").toString()),
				ShadowToast.getTextOfLatestToast());
		// A folder whose path only begins with the root's text, such as the root path plus "2", is
		// still refused. The check therefore works on whole path parts, not on a string prefix.
		File sibling = new File(mRoot.getPath() + "2");
		assertTrue(sibling.mkdirs());
		go(browser, sibling.toString());
		assertEquals(app().getString(R.string.sdcard_only), ShadowToast.getTextOfLatestToast());
		// The ".." leads out of Music and into Pictures. The path is normalised and shown as the
		// Holiday folder.
		go(browser, mRoot + "/Music/../Pictures/Holiday");
		assertEquals(mHoliday.toString(), path(browser));

		browser.onDone(null);
		assertEquals(Uri.fromFile(mHoliday), shadowOf(browser).getResultIntent().getData());
	}

	@Test
	public void startsInTheGivenFolderAndClosesWithoutCard() {
		// A file Uri in the start Intent sets the first folder. A Uri outside the root falls back
		// to the root.
		DirectoryBrowser browser = Robolectric.buildActivity(DirectoryBrowser.class,
				new Intent().setData(Uri.fromFile(mHoliday))).setup().get();
		assertEquals(mHoliday.toString(), path(browser));
		DirectoryBrowser outside = Robolectric.buildActivity(DirectoryBrowser.class,
				new Intent().setData(Uri.fromFile(app().getFilesDir()))).setup().get();
		assertEquals(mRoot.toString(), path(outside));

		// With the card removed, the browser finishes as soon as it starts and shows the
		// no_sd_card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DirectoryBrowser noCard = Robolectric.buildActivity(DirectoryBrowser.class).setup().get();
		assertTrue(noCard.isFinishing());
		assertEquals(app().getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
	}

	private static void open(DirectoryBrowser browser, String name) {
		ListView list = browser.getListView();
		int position = names(browser).indexOf(name);
		// Fails with the missing name instead of clicking position -1.
		assertFalse(name + " not listed", position < 0);
		shadowOf(list).performItemClick(position);
	}

	/** Types the path and presses Go. */
	private static void go(DirectoryBrowser browser, String path) {
		EditText edit = browser.findViewById(R.id.pathEdit);
		edit.setText(path);
		// Delivers Go to the field's editor-action listener, as the keyboard's Go key would.
		edit.onEditorAction(EditorInfo.IME_ACTION_GO);
	}

	private static String path(DirectoryBrowser browser) {
		return ((TextView) browser.findViewById(R.id.pathEdit)).getText().toString();
	}

	/** The folder names the list shows. */
	private static List<String> names(DirectoryBrowser browser) {
		ListView list = browser.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// getView with no convertView builds a new row each time, so rows that are not on
			// screen are read too.
			TextView text = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
			names.add(text.getText().toString());
		}
		return names;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
