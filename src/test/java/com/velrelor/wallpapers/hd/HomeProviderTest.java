/*
 * Drives the home shortcut provider only through the ContentResolver, the way a client would, and
 * reads the SQLite file behind it directly to check its schema version. rows renders each matching
 * row as "container,page,x,y plug_in_package", so tests compare plain strings. version opens
 * home_22.db read-only and only works after the provider has opened or upgraded the store. The
 * tests cover the seed rows of a new install, insert/update/delete with their change
 * notifications, rejection of other paths, and an upgrade from version 3 in which the test writes
 * the old table itself before the first query opens the store.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The home shortcut store as the home screen uses it, through the content resolver. */
public class HomeProviderTest extends AppTestCase {
	/**
	 * The only URI the provider serves; a sibling path under the same authority throws
	 * IllegalArgumentException, as anyOtherUriIsRejected shows.
	 */
	private static final Uri SHORTCUTS = Uri.parse("content://com.velrelor.wallpapers.hd.home/shortcuts");
	/**
	 * Package, slash, then the start of a class name, so APP + "SettingsActivity" is the full
	 * component string kept in plug_in_package.
	 */
	private static final String APP = "com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.";

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final ContentResolver mResolver = mContext.getContentResolver();

	/**
	 * Gives one string per row, e.g. "1,0,0,0 <component>" for container 1, page 0, cell (0,0). A
	 * null selection returns every row, in the provider's default order, which the first test
	 * expects to be id order.
	 */
	private List<String> rows(String selection) {
		final List<String> rows = new ArrayList<String>();
		// Try-with-resources closes the cursor even when reading a row throws.
		try (Cursor c = mResolver.query(SHORTCUTS, new String[] { "container", "page", "x", "y", "plug_in_package" },
				selection, null, null)) {
			while (c.moveToNext()) {
				// Columns are read by position, so this must follow the projection order above.
				rows.add(c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3) + " " + c.getString(4));
			}
		}
		return rows;
	}

	/**
	 * Reads the version straight from the file; call it only after a resolver call has made the
	 * provider create or upgrade the database.
	 */
	private int version() {
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("home_22.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The handle is closed in every case, including when getVersion throws.
		try {
			return db.getVersion();
		} finally {
			db.close();
		}
	}

	@Test
	public void newInstallHoldsEverySeedRowInIdOrder() {
		// The first resolver call of the test, which creates and seeds the store from nothing.
		final List<String> rows = rows(null);
		// 11 rows of patch 1, 1 of patch 2, 1 of patch 3, in the order they were written.
		assertEquals(13, rows.size());
		// Row 0 is the first seed row: container 1, page 0, cell (0,0).
		assertEquals("1,0,0,0 " + APP + "SettingsActivity", rows.get(0));
		assertEquals("1,0,1,1 " + APP + "SubscriptionActivity", rows.get(4));
		// Only the prefix is compared; the row's text is passed as the failure message.
		assertTrue(rows.get(11), rows.get(11).startsWith("1,0,3,1 com.velrelor.wallpapers.hd/android.intent.action.VIEW/"));
		assertEquals("1,0,0,2 " + APP + "TopAppActivity", rows.get(12));
		// Patch 3 replaced the share entry of container 2, page 1, cell (1,1).
		assertEquals(rows("container=2 AND page=1 AND x=1 AND y=1").toString(), "[2,1,1,1 " + APP + "TopAppActivity]");
		// No share entry is left anywhere once patch 3 has run.
		assertEquals(0, rows("plug_in_package LIKE '%ShareAppActivity'").size());
		// Version 4 means the key patch also ran on the new install.
		assertEquals(4, version());
	}

	@Test
	public void insertUpdateAndDeleteChangeTheStoreAndNotify() {
		// The new row goes to container 2, page 1, cell (2,0).
		final ContentValues values = new ContentValues();
		values.put("container", 2);
		values.put("page", 1);
		values.put("x", 2);
		values.put("y", 0);
		values.put("plug_in_package", APP + "AboutActivity");
		final Uri inserted = mResolver.insert(SHORTCUTS, values);

		// The result is the authority plus the new id 14, one past the 13 seed rows, with no
		// shortcuts segment.
		assertEquals("content://com.velrelor.wallpapers.hd.home/14", String.valueOf(inserted));
		// The first notification goes to the authority root and the second to the inserted row's
		// URI; indexes 0 and 1 fix that order.
		assertTrue(shadowOf(mResolver).getNotifiedUris().size() >= 1);
		assertEquals(Uri.parse("content://com.velrelor.wallpapers.hd.home"),
				shadowOf(mResolver).getNotifiedUris().get(0).uri);
		assertEquals(inserted, shadowOf(mResolver).getNotifiedUris().get(1).uri);

		final ContentValues moved = new ContentValues();
		moved.put("page", 2);
		// Only page changes, and exactly one row is affected.
		assertEquals(1, mResolver.update(SHORTCUTS, moved, "_id=?", new String[] { "14" }));
		// The other columns keep their inserted values, giving 2,2,2,0.
		assertEquals("[2,2,2,0 " + APP + "AboutActivity]", rows("_id=14").toString());

		assertEquals(1, mResolver.delete(SHORTCUTS, "_id=?", new String[] { "14" }));
		// After the delete only the 13 seed rows remain.
		assertEquals(13, rows(null).size());
	}

	@Test
	public void anyOtherUriIsRejected() {
		final Uri other = Uri.parse("content://com.velrelor.wallpapers.hd.home/pages");
		try {
			// Each call is tried on its own, so the fail message names the operation that did not
			// throw.
			mResolver.query(other, null, null, null, null);
			fail("query");
		} catch (IllegalArgumentException expected) {
		}
		try {
			mResolver.insert(other, new ContentValues());
			fail("insert");
		} catch (IllegalArgumentException expected) {
		}
		try {
			mResolver.delete(other, null, null);
			fail("delete");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void upgradeFromVersion3RunsOnlyTheKeyPatch() {
		// A store written by the previous release: patches 1 to 3 done, keys in the old form.
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("home_22.db"), null);
		// The test builds the table itself, with no resolver call before it, so the provider first
		// sees this file when it opens the store.
		db.execSQL("CREATE TABLE shortcuts(_id INTEGER PRIMARY KEY AUTOINCREMENT, container INTEGER, page INTEGER, x INTEGER, y INTEGER, plug_in_package TEXT)");
		// A row whose key the key patch rewrites; the expected value differs in its mailto part.
		db.execSQL("INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 2, 0, "
				+ "'com.velrelor.wallpapers.hd/android.intent.action.SENDTO/mailto:support@vendor.example:{Bundle[{android.intent.extra.SUBJECT=About Velrelor Wallpapers HD}]}')");
		// The expected value lists the same extras in a different order, so the comparison depends
		// on the order the key patch writes them.
		db.execSQL("INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(2, 1, 1, 0, "
				+ "'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.gallery.Gallery:{Bundle[{category=0, end_index=60, scope=wallpaper, start_index=1, search=false, options=popular}]}')");
		// Version 3 marks patches 1 to 3 as done, so no seed rows are added and the count stays at
		// 2.
		db.setVersion(3);
		db.close();

		final List<String> rows = rows(null);
		assertEquals(2, rows.size());
		assertEquals("1,0,2,0 com.velrelor.wallpapers.hd/android.intent.action.SENDTO/mailto:support@mail.example:"
				+ "{Bundle[{android.intent.extra.SUBJECT=About Velrelor Wallpapers HD}]}", rows.get(0));
		assertEquals("2,1,1,0 com.velrelor.wallpapers.hd/com.velrelor.wallpapers.gallery.Gallery:"
				+ "{Bundle[{start_index=1, options=popular, search=false, category=0, scope=wallpaper, end_index=60}]}",
				rows.get(1));
		// The upgrade leaves the store at the same version as a new install.
		assertEquals(4, version());
	}
}
