/*
 * Holds the content-provider contract for home-screen shortcuts, plus thin helpers around it.
 * query reads every row with the fixed projection, addItem inserts one row from its five values,
 * and deleteItem removes all rows of a plug-in key. All three go through the caller's
 * ContentResolver, so they work only while a provider under AUTHORITY is present.
 */
package com.velrelor.wallpapers.hd;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the home screen's content provider (HomeProvider).
 */
public final class Home {

	/**
	 * Must equal the authority the provider registers, since CONTENT_URI is built from it.
	 */
	public static final String AUTHORITY = "com.velrelor.wallpapers.hd.home"; //$NON-NLS-1$

	private Home() {
	}

	/**
	 * The shortcuts on the home screen: each row places a plug-in, named by its key
	 * (PlugInProxy.getKey()), in cell (x, y) of a page of a container.
	 */
	public static final class Shortcuts implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/shortcuts"); //$NON-NLS-1$ //$NON-NLS-2$

		/** The container: CONTAINER_MAIN or CONTAINER_RIGHT. */
		public static final String CONTAINER = "container"; //$NON-NLS-1$

		/** The page of the home screen, from 0. */
		public static final String PAGE = "page"; //$NON-NLS-1$

		/** The column of the cell, from 0. */
		public static final String X = "x"; //$NON-NLS-1$

		/** The row of the cell, from 0. */
		public static final String Y = "y"; //$NON-NLS-1$

		/** The key of the plug-in (PlugInProxy.getKey()). */
		public static final String PLUG_IN_PACKAGE = "plug_in_package"; //$NON-NLS-1$

		/** The grid of small shortcuts on the first page. */
		public static final int CONTAINER_MAIN = 1;

		/** The grid of large shortcuts on the page to its right. */
		public static final int CONTAINER_RIGHT = 2;

		/**
		 * The column order here fixes the cursor's indices: _ID is 0 and PLUG_IN_PACKAGE is 5.
		 */
		public static final String[] PROJECTION = { _ID, CONTAINER, PAGE, X, Y,
				PLUG_IN_PACKAGE };

		private Shortcuts() {
		}

		/**
		 * @return all shortcuts in the order they were added, with the columns of PROJECTION.
		 */
		public static Cursor query(Context context) {
			// With no selection every row comes back; the null sort order leaves the ordering to
			// the provider.
			return context.getContentResolver().query(CONTENT_URI, PROJECTION, null, null,
					null);
		}

		/**
		 * Adds a shortcut.
		 * @return the uri of the new row, or null if it was not stored.
		 */
		public static Uri addItem(Context context, int container, int page, int x, int y,
				String plugInKey) {
			final ContentValues values = new ContentValues();
			values.put(CONTAINER, container);
			values.put(PAGE, page);
			values.put(X, x);
			values.put(Y, y);
			values.put(PLUG_IN_PACKAGE, plugInKey);
			return context.getContentResolver().insert(CONTENT_URI, values);
		}

		/**
		 * Deletes every shortcut of a plug-in.
		 * @param plugInKey the key of the plug-in (for a plug-in package, its package name).
		 * @return the number of shortcuts deleted.
		 */
		public static int deleteItem(Context context, String plugInKey) {
			final ContentResolver resolver = context.getContentResolver();
			// The key is bound as a selection argument in place of ?, so its text never becomes
			// part of the selection itself.
			return resolver.delete(CONTENT_URI, PLUG_IN_PACKAGE + " = ?", //$NON-NLS-1$
					new String[] { plugInKey });
		}
	}
}
