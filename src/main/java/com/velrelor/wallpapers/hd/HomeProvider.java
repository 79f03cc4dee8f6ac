/*
 * Stores home-screen shortcuts (a container, a page, x/y cell and a plug-in key string per row) in
 * a local SQLite table and exposes them through a content provider. Every CRUD entry point matches
 * the URI against the single shortcuts path, runs the matching SQLiteDatabase call on the helper's
 * database and, when rows change, notifies observers of both the base URI and the affected one.
 * The nested helper builds and migrates the schema by running numbered SQL patches in order from
 * the stored version up to DATABASE_VERSION. Static helpers build SQL WHERE fragments for callers
 * to pass as the selection argument.
 */
package com.velrelor.wallpapers.hd;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class HomeProvider extends ContentProvider {

	public static final String TAG = HomeProvider.class.getSimpleName();

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.velrelor.wallpapers.hd.home"); //$NON-NLS-1$

	public static final String VERB_OR = "OR"; //$NON-NLS-1$

	public static final String VERB_AND = "AND"; //$NON-NLS-1$

	/**
	 * Only the bare "shortcuts" path is registered, with no row-id form, so a URI with an id
	 * appended does not match and every CRUD method throws for it.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	private static final int SHORTCUTS = 1;

	/**
	 * Must equal DATABASE_PATCHES.length, because upgradeDatabase indexes that array with each
	 * version below this one.
	 */
	private static final int DATABASE_VERSION = 4;

	private static final String DATABASE_NAME = "home_22.db"; //$NON-NLS-1$

	static {
		// 将指定类型的路径映射到非负整数
		sURLMatcher.addURI(Home.AUTHORITY, "shortcuts", SHORTCUTS); //$NON-NLS-1$
	}

	private DatabaseHelper mDatabaseHelper;

	private static final class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Entry i holds the statements that move the schema from version i to i+1, so a fresh
		 * install runs all four in order. Patch 1 creates the table and seeds container 1 and
		 * container 2 cells; patch 3 adds a cell and rewrites the plug-in key of the container 2,
		 * page 1, cell (1,1) row. Patch 4 has no statements of its own; its work is the KEY_PATCH
		 * loop in upgradeDatabase.
		 */
		private static final String[][] DATABASE_PATCHES = {
				// patch 1
				{
						"CREATE TABLE IF NOT EXISTS shortcuts(_id INTEGER PRIMARY KEY AUTOINCREMENT, container INTEGER, page INTEGER, x INTEGER, y INTEGER, plug_in_package TEXT)", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 0, 0, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.SettingsActivity')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 1, 0, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.AboutActivity')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 2, 0, 'com.velrelor.wallpapers.hd/android.intent.action.SENDTO/mailto:support@vendor.example:{Bundle[{android.intent.extra.SUBJECT=About Velrelor Wallpapers HD}]}')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 3, 0, 'com.velrelor.wallpapers.hd/android.intent.action.VIEW/http://spreadsheets.google.com/viewform?formkey=YOUR_FORM_KEY')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 1, 1, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.SubscriptionActivity')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 0, 1, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.gallery.Gallery')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 2, 1, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.RatingActivity')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(2, 1, 1, 0, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.gallery.Gallery:{Bundle[{category=0, end_index=60, scope=wallpaper, start_index=1, search=false, options=popular}]}')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(2, 1, 0, 0, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.gallery.Gallery:{Bundle[{category=0, end_index=60, scope=wallpaper, start_index=1, search=false, options=recent}]}')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(2, 1, 0, 1, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.CategoryActivity:{Bundle[{scope=wallpaper}]}')", //$NON-NLS-1$
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(2, 1, 1, 1, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.ShareAppActivity')" },

				// patch 2
				{
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 3, 1, 'com.velrelor.wallpapers.hd/android.intent.action.VIEW/http://m.vendor.example')" },

				// patch 3
				{
						"INSERT INTO shortcuts(container, page, x, y, plug_in_package) values(1, 0, 0, 2, 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.TopAppActivity')",
						"update shortcuts set plug_in_package = 'com.velrelor.wallpapers.hd/com.velrelor.wallpapers.hd.TopAppActivity' WHERE (container=2 and page=1 and x=1 and y=1)" },

				// patch 4: KEY_PATCH
				{}, };

		/**
		 * Patch 4, as pairs of old and new text in plug_in_package: the keys of patches 1 and 2 name
		 * other e-mail and site addresses than PlugInManager registers, and list a Bundle's entries
		 * in another order than this Android writes them (by key hash), so they never equal
		 * PlugInProxy.getKey().
		 */
		private static final String[][] KEY_PATCH = {
				{ "mailto:support@vendor.example", "mailto:support@mail.example" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "http://m.vendor.example", "http://m.wallpapers.example" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "{category=0, end_index=60, scope=wallpaper, start_index=1, search=false, options=popular}", //$NON-NLS-1$
						"{start_index=1, options=popular, search=false, category=0, scope=wallpaper, end_index=60}" }, //$NON-NLS-1$
				{ "{category=0, end_index=60, scope=wallpaper, start_index=1, search=false, options=recent}", //$NON-NLS-1$
						"{start_index=1, options=recent, search=false, category=0, scope=wallpaper, end_index=60}" } }; //$NON-NLS-1$

		static final String TABLE_NAME_SHORTCUTS = "shortcuts"; //$NON-NLS-1$

		/**
		 * Set by onCreate and onUpgrade before upgradeDatabase runs, since that method takes no
		 * database argument; close() also closes it.
		 */
		private SQLiteDatabase db;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Turns a SQL LIKE pattern into one that uses '*' and '#': one leading and one trailing
		 * '%' are dropped, then '%' becomes '*' and '_' becomes '#'. For example "%a_b%c%" becomes
		 * "a_b%c", then "a_b*c", then "a#b*c". Returns null for null or empty input.
		 */
		public static final String sqlPatternToWidecharPattern(String sqlPattern) {
			String result = null;
			if (!TextUtils.isEmpty(sqlPattern)) {
				result = sqlPattern;
				if (result.startsWith("%")) { //$NON-NLS-1$
					result = result.substring(1);
				}

				if (result.endsWith("%")) { //$NON-NLS-1$
					result = result.substring(0, result.length() - 1);
				}

				result = result.replace('%', '*');
				result = result.replace('_', '#');
			}
			return result;
		}

		/**
		 * Reverse of sqlPatternToWidecharPattern, and it always wraps the result in '%' for a
		 * contains match: "a#b*c" becomes "a_b%c", then "%a_b%c%". Returns null for null or empty
		 * input.
		 */
		public static final String widecharPatternToSqlPattern(
				String widecharPattern) {
			String result = null;
			if (!TextUtils.isEmpty(widecharPattern)) {
				result = widecharPattern.replace('*', '%');
				result = result.replace('#', '_');
				result = "%" + result + "%"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return result;
		}

		@Override
		public synchronized void close() {
			if (db != null) {
				db.close();
			}

			super.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			this.db = db;
			upgradeDatabase(0, DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			this.db = db;
			upgradeDatabase(oldVersion, newVersion);
		}

		/**
		 * Runs the patches for each version step from oldVersion up to newVersion, one at a time.
		 * For example, an upgrade from 2 to 4 runs DATABASE_PATCHES[2], then DATABASE_PATCHES[3]
		 * plus the KEY_PATCH replacements. If a statement throws SQLException the loop stops and
		 * the error is only logged, so the statements after it and any later steps are not run.
		 */
		private void upgradeDatabase(int oldVersion, int newVersion) {
			int version = oldVersion;
			try {
				while (version < newVersion) {
					Log.v(TAG, "Upgrading database from version " + version
							+ " to " + (version + 1));
					for (String statement : DATABASE_PATCHES[version]) {
						db.execSQL(statement);
					}
					// The step from version 3 to 4. Each pair is bound as the (old, new) arguments
					// of SQLite's replace(), so every row whose plug_in_package contains the old
					// text gets it rewritten, and rows without it are left unchanged.
					if (version == 3) {
						for (String[] pair : KEY_PATCH) {
							db.execSQL("UPDATE shortcuts SET plug_in_package = replace(plug_in_package, ?, ?)", pair); //$NON-NLS-1$
						}
					}
					version++;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				Log.e(TAG, "Error upgrading database : " + e);
			}
		}
	}

	/**
	 * Always throws. The default branches of the CRUD methods rely on this, which is why none of
	 * them reach their database call for an unmatched URI.
	 */
	private void throwUnknownUriException(Uri uri) {
		throw new IllegalArgumentException("Unknown URI : " + uri);
	}

	/**
	 * A null value is skipped rather than stored, so the key stays absent from values and an
	 * insert leaves that column at its default.
	 */
	public static void appendNonNullValue(ContentValues values, String key,
			String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	/**
	 * Writes true as 1 and false as 0, for example "hidden = 1". Like every makeCondition
	 * overload, the column name is inserted as given, without quoting.
	 */
	public static final String makeCondition(String column, boolean value) {
		return String.format("%s = %d", column, value ? 1 : 0); //$NON-NLS-1$
	}

	public static final String makeCondition(String column, char value) {
		return String.format("%s = '%c'", column, value); //$NON-NLS-1$
	}

	public static final String makeCondition(String column, int value) {
		return String.format("%s = %d", column, value); //$NON-NLS-1$
	}

	public static final String makeCondition(String column, long value) {
		return String.format("%s = %d", column, value); //$NON-NLS-1$
	}

	public static final String makeCondition(String column, short value) {
		return String.format("%s = %d", column, value); //$NON-NLS-1$
	}

	/**
	 * A null value gives "column IS NULL", because "= NULL" never matches in SQL. Otherwise each
	 * single quote is doubled before the value is wrapped in quotes, so "it's" gives "title =
	 * 'it''s'".
	 */
	public static final String makeCondition(String column, String value) {
		if (value == null) {
			return String.format("%s IS NULL", column); //$NON-NLS-1$
		}
		value = value.replace("'", "''"); //$NON-NLS-1$//$NON-NLS-2$
		return String.format("%s = '%s'", column, value); //$NON-NLS-1$
	}

	/**
	 * Uses the number ContentUris.parseId reads from the URI's last path segment, so a URI ending
	 * in /7 gives "_id = 7".
	 */
	public static String makeConditionForUriID(Uri uri) {
		return makeCondition(BaseColumns._ID, ContentUris.parseId(uri));
	}

	/**
	 * Wraps the existing selection in parentheses and joins each condition after it with the verb.
	 * For example, AND with "a=1" and conditions "b=2", "c=3" gives "(a=1)AND (b=2) AND (c=3) ".
	 * The verb gets no leading space, but the " (" after it keeps tokens apart. An empty selection
	 * with no conditions returns "" rather than null.
	 */
	public static String appendCondition(String verb, String selection,
			String... conditions) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(selection)) {
			sb.append('(');
			sb.append(selection);
			sb.append(')');
		}
		if (conditions != null && conditions.length > 0) {
			if (sb.length() > 0) {
				sb.append(verb);
			}
			sb.append(" ("); //$NON-NLS-1$
			sb.append(conditions[0]);
			sb.append(") "); //$NON-NLS-1$

			for (int i = 1; i < conditions.length; i++) {
				sb.append(verb);
				sb.append(" ("); //$NON-NLS-1$
				sb.append(conditions[i]);
				sb.append(") "); //$NON-NLS-1$
			}
		}
		return sb.toString();
	}

	public static String appendConditionWithAnd(String selection,
			String... conditions) {
		return appendCondition(VERB_AND, selection, conditions);
	}

	public static String appendConditionWithOr(String selection,
			String... conditions) {
		return appendCondition(VERB_OR, selection, conditions);
	}

	public static String appendConditionForUriID(String old, Uri uri) {
		return appendConditionWithAnd(old, makeConditionForUriID(uri));
	}

	/**
	 * The base URI is always notified, so observers registered on it see every change. The
	 * specific URI is also notified unless it is the base URI itself, so the base is never
	 * notified twice.
	 */
	private void notifyChange(Uri notifyUri) {
		ContentResolver cr = getContext().getContentResolver();

		cr.notifyChange(CONTENT_URI, null);

		// Also notify the specific URI when it differs from the base one
		if (!notifyUri.equals(CONTENT_URI)) {
			cr.notifyChange(notifyUri, null);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper here; SQLiteOpenHelper opens the file, and runs onCreate or
		// onUpgrade, on the first getReadableDatabase or getWritableDatabase call in a CRUD
		// method.
		mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;

		final int match = sURLMatcher.match(uri);
		switch (match) {
		case SHORTCUTS:
			type = "vnd.android.cursor.dir/vnd.im.android.shortcuts"; //$NON-NLS-1$
			break;

		default:
			throwUnknownUriException(uri);
			break;
		}

		return type;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;

		final int match = sURLMatcher.match(uri);
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		switch (match) {
		case SHORTCUTS:
			// With a null selection, SQLiteDatabase.delete removes every row in the table.
			count = db.delete(DatabaseHelper.TABLE_NAME_SHORTCUTS, selection,
					selectionArgs);
			break;

		default:
			throwUnknownUriException(uri);
			break;
		}

		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertedUri = null;
		long rowId = 0;

		final int match = sURLMatcher.match(uri);
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		switch (match) {
		case SHORTCUTS:
			rowId = db.insert(DatabaseHelper.TABLE_NAME_SHORTCUTS, null, values);
			break;

		default:
			throwUnknownUriException(uri);
			break;
		}

		// SQLiteDatabase.insert returns -1 on failure, so only a real row id builds a URI and
		// notifies observers; otherwise null is returned. The URI is built from CONTENT_URI, not
		// the shortcuts path, so row 5 yields CONTENT_URI with /5 appended.
		if (rowId > 0) {
			insertedUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			notifyChange(insertedUri);
		}
		return insertedUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		boolean useDefaultSorting = TextUtils.isEmpty(sortOrder);

		final int match = sURLMatcher.match(uri);
		final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		switch (match) {
		case SHORTCUTS:
			final String mainTable = DatabaseHelper.TABLE_NAME_SHORTCUTS;
			// With no caller order, rows come back by ascending _id, which is their insertion
			// order.
			if (useDefaultSorting) {
				sortOrder = BaseColumns._ID + " ASC"; //$NON-NLS-1$
			}
			cursor = db.query(mainTable, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;

		default:
			throwUnknownUriException(uri);
			break;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;

		final int match = sURLMatcher.match(uri);
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		switch (match) {
		case SHORTCUTS:
			count = db.update(DatabaseHelper.TABLE_NAME_SHORTCUTS, values,
					selection, selectionArgs);
			break;

		default:
			throwUnknownUriException(uri);
			break;
		}

		// Observers are notified only when at least one row changed.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}
}
