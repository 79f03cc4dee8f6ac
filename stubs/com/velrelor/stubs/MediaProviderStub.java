/*
 * Plain stand-in for Android's media provider (authority "media": MediaStore.Images.Media and
 * MediaStore.Video.Media on external storage), which Robolectric lacks. It is test/run-only glue:
 * the app never names it; tests and the start command register it (register(), or
 * Robolectric.setupContentProvider(MediaProviderStub.class, "media")).
 *
 * The rows come from the image and video files under Environment.getExternalStorageDirectory():
 * each query, update, delete and insert first rescans storage (skipping hidden folders and
 * folders with a .nomedia file) into an in-memory SQLite table, so files written by the app show
 * up without a media scan. Columns follow MediaStore: _id, _data, _display_name, _size, title
 * (file name without extension), mime_type, bucket_id (the lower-cased parent path's hashCode),
 * bucket_display_name (the parent folder's name), orientation (from the EXIF tag), datetaken and
 * date_modified (from the file's time), date_added, width, height. Queries take a selection,
 * sort order and the "distinct" and "limit" query parameters; delete also deletes the files;
 * an update of orientation also writes the file's EXIF orientation tag, as the platform provider
 * does; openFile opens an item's file. Changes are notified on the item's URI.
 */
package com.velrelor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaProviderStub extends ContentProvider {

	public static final String AUTHORITY = MediaStore.AUTHORITY;

	private static final String TAG = "MediaProviderStub";

	private static final String IMAGES = "images";
	private static final String VIDEO = "video";

	private static final String ORIENTATION = MediaStore.Images.ImageColumns.ORIENTATION;
	private static final String DATE_TAKEN = MediaStore.Images.ImageColumns.DATE_TAKEN;
	private static final String BUCKET_ID = MediaStore.Images.ImageColumns.BUCKET_ID;
	private static final String BUCKET_DISPLAY_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;

	private static final Map<String, String> IMAGE_TYPES = new HashMap<String, String>();
	private static final Map<String, String> VIDEO_TYPES = new HashMap<String, String>();
	static {
		IMAGE_TYPES.put("jpg", "image/jpeg");
		IMAGE_TYPES.put("jpeg", "image/jpeg");
		IMAGE_TYPES.put("png", "image/png");
		IMAGE_TYPES.put("gif", "image/gif");
		IMAGE_TYPES.put("bmp", "image/bmp");
		IMAGE_TYPES.put("webp", "image/webp");
		VIDEO_TYPES.put("mp4", "video/mp4");
		VIDEO_TYPES.put("3gp", "video/3gpp");
		VIDEO_TYPES.put("webm", "video/webm");
		VIDEO_TYPES.put("mkv", "video/x-matroska");
	}

	private SQLiteDatabase mDb;

	/**
	 * The database of the stand-in made last. One is in use at a time (tests register a new one
	 * after each reset), so the one before is closed rather than left open.
	 */
	private static SQLiteDatabase sLastDb;

	/**
	 * Test/run-only glue: registers a new stand-in for authority "media" with Robolectric
	 * (Robolectric.setupContentProvider, reached by reflection as Robolectric is not on the
	 * app's class path). Call it again after each test's reset.
	 */
	public static MediaProviderStub register() {
		try {
			return (MediaProviderStub) Class.forName("org.robolectric.Robolectric")
					.getMethod("setupContentProvider", Class.class, String.class)
					.invoke(null, MediaProviderStub.class, AUTHORITY);
		} catch (Exception e) {
			throw new IllegalStateException("The media stand-in runs under Robolectric only", e);
		}
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		synchronized (MediaProviderStub.class) {
			if (sLastDb != null) {
				sLastDb.close();
			}
			sLastDb = mDb;
		}
		for (String table : new String[] { IMAGES, VIDEO }) {
			mDb.execSQL("CREATE TABLE " + table + " ("
					+ MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ MediaColumns.DATA + " TEXT UNIQUE NOT NULL, "
					+ MediaColumns.DISPLAY_NAME + " TEXT, "
					+ MediaColumns.SIZE + " INTEGER, "
					+ MediaColumns.TITLE + " TEXT, "
					+ MediaColumns.MIME_TYPE + " TEXT, "
					+ BUCKET_ID + " INTEGER, "
					+ BUCKET_DISPLAY_NAME + " TEXT, "
					+ ORIENTATION + " INTEGER DEFAULT 0, "
					+ DATE_TAKEN + " INTEGER, "
					+ MediaColumns.DATE_ADDED + " INTEGER, "
					+ MediaColumns.DATE_MODIFIED + " INTEGER, "
					+ MediaColumns.WIDTH + " INTEGER, "
					+ MediaColumns.HEIGHT + " INTEGER)");
		}
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final Target target = match(uri);
		scan();
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(target.table);
		qb.setDistinct("true".equals(uri.getQueryParameter("distinct")));
		if (target.id >= 0) {
			qb.appendWhere(MediaColumns._ID + "=" + target.id);
		}
		final Cursor cursor = qb.query(mDb, projection, selection, selectionArgs, null, null,
				sortOrder, uri.getQueryParameter("limit"));
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public synchronized String getType(Uri uri) {
		final Target target = match(uri);
		if (target.id < 0) {
			return "vnd.android.cursor.dir/" + (IMAGES.equals(target.table) ? "image" : "video");
		}
		scan();
		final Cursor cursor = mDb.query(target.table, new String[] { MediaColumns.MIME_TYPE },
				MediaColumns._ID + "=" + target.id, null, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Adds the row of an existing file named by _data (the other values are applied to it).
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		final Target target = match(uri);
		final String path = values == null ? null : values.getAsString(MediaColumns.DATA);
		if (target.id >= 0 || path == null || !new File(path).isFile()) {
			return null;
		}
		scan();
		final long id = findId(target.table, path);
		if (id < 0) {
			return null;
		}
		final ContentValues rest = new ContentValues(values);
		rest.remove(MediaColumns.DATA);
		rest.remove(MediaColumns._ID);
		if (rest.size() > 0) {
			mDb.update(target.table, rest, MediaColumns._ID + "=" + id, null);
		}
		final Uri itemUri = ContentUris.withAppendedId(baseUri(uri), id);
		notifyChange(itemUri);
		return itemUri;
	}

	/**
	 * Deletes the matching rows and their files.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		final Target target = match(uri);
		scan();
		final List<Row> rows = select(target, selection, selectionArgs);
		for (Row row : rows) {
			final File file = new File(row.path);
			if (file.exists() && !file.delete()) {
				Log.w(TAG, "Could not delete " + file);
			}
			mDb.delete(target.table, MediaColumns._ID + "=" + row.id, null);
		}
		if (!rows.isEmpty()) {
			notifyChange(uri);
		}
		return rows.size();
	}

	/**
	 * Updates the matching rows; a new orientation is also written to each image's EXIF tag.
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final Target target = match(uri);
		scan();
		final List<Row> rows = select(target, selection, selectionArgs);
		if (rows.isEmpty() || values == null || values.size() == 0) {
			return 0;
		}
		final ContentValues changes = new ContentValues(values);
		// An update never changes _id or _data here; the platform provider also accepts a new
		// _data as the row's path.
		changes.remove(MediaColumns._ID);
		changes.remove(MediaColumns.DATA);
		final Integer orientation = changes.containsKey(ORIENTATION) ? changes
				.getAsInteger(ORIENTATION) : null;
		for (Row row : rows) {
			mDb.update(target.table, changes, MediaColumns._ID + "=" + row.id, null);
			if (orientation != null && IMAGES.equals(target.table)) {
				writeExifOrientation(row, orientation);
			}
		}
		notifyChange(uri);
		return rows.size();
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		final Target target = match(uri);
		if (target.id < 0) {
			throw new FileNotFoundException("Not an item: " + uri);
		}
		scan();
		final List<Row> rows = select(target, null, null);
		if (rows.isEmpty()) {
			throw new FileNotFoundException("No such item: " + uri);
		}
		return ParcelFileDescriptor.open(new File(rows.get(0).path),
				ParcelFileDescriptor.parseMode(mode));
	}

	// ---------------------------------------------------------------------------------------

	private static final class Target {
		String table;
		long id = -1;
	}

	private static final class Row {
		long id;
		String path;
	}

	/**
	 * content://media/external/images/media[/id] and .../video/media[/id].
	 */
	private static Target match(Uri uri) {
		final List<String> segments = uri.getPathSegments();
		final Target target = new Target();
		// Only the images and video media tables are known here, and segment 0, the volume, is
		// never checked, so .../internal/images/media reaches the same table as
		// .../external/images/media. The platform provider keeps the internal and external volumes
		// apart and also serves thumbnails, audio and files URIs, which here throw
		// IllegalArgumentException.
		if (segments.size() >= 3 && "media".equals(segments.get(2))
				&& (IMAGES.equals(segments.get(1)) || VIDEO.equals(segments.get(1)))) {
			target.table = segments.get(1);
			if (segments.size() == 4) {
				try {
					target.id = Long.parseLong(segments.get(3));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
			} else if (segments.size() > 4) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			return target;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static Uri baseUri(Uri uri) {
		final List<String> segments = uri.getPathSegments();
		return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
				.appendPath(segments.get(0)).appendPath(segments.get(1))
				.appendPath(segments.get(2)).build();
	}

	private List<Row> select(Target target, String selection, String[] selectionArgs) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(target.table);
		if (target.id >= 0) {
			qb.appendWhere(MediaColumns._ID + "=" + target.id);
		}
		final Cursor cursor = qb.query(mDb, new String[] { MediaColumns._ID, MediaColumns.DATA },
				selection, selectionArgs, null, null, null);
		final List<Row> rows = new ArrayList<Row>();
		try {
			while (cursor.moveToNext()) {
				final Row row = new Row();
				row.id = cursor.getLong(0);
				row.path = cursor.getString(1);
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	private long findId(String table, String path) {
		final Cursor cursor = mDb.query(table, new String[] { MediaColumns._ID },
				MediaColumns.DATA + "=?", new String[] { path }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	// --- scanning ------------------------------------------------------------------------------

	/**
	 * Brings both tables in line with the files on external storage.
	 */
	private void scan() {
		final Map<String, File> images = new HashMap<String, File>();
		final Map<String, File> videos = new HashMap<String, File>();
		final File root = Environment.getExternalStorageDirectory();
		if (root != null && root.isDirectory()) {
			walk(root, images, videos);
		}
		sync(IMAGES, images);
		sync(VIDEO, videos);
	}

	private static void walk(File directory, Map<String, File> images, Map<String, File> videos) {
		if (new File(directory, ".nomedia").exists()) {
			return;
		}
		final File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			final String name = file.getName();
			if (name.startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				walk(file, images, videos);
			} else if (IMAGE_TYPES.containsKey(extension(name))) {
				images.put(file.getPath(), file);
			} else if (VIDEO_TYPES.containsKey(extension(name))) {
				videos.put(file.getPath(), file);
			}
		}
	}

	private void sync(String table, Map<String, File> files) {
		final HashMap<String, long[]> known = new HashMap<String, long[]>();
		final Cursor cursor = mDb.query(table, new String[] { MediaColumns._ID, MediaColumns.DATA,
				MediaColumns.DATE_MODIFIED, MediaColumns.SIZE }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				known.put(cursor.getString(1), new long[] { cursor.getLong(0), cursor.getLong(2),
						cursor.getLong(3) });
			}
		} finally {
			cursor.close();
		}

		mDb.beginTransaction();
		try {
			for (Map.Entry<String, long[]> entry : known.entrySet()) {
				if (!files.containsKey(entry.getKey())) {
					mDb.delete(table, MediaColumns._ID + "=" + entry.getValue()[0], null);
				}
			}
			for (File file : files.values()) {
				final long[] row = known.get(file.getPath());
				if (row == null) {
					mDb.insert(table, null, describe(table, file, true));
				} else if (row[1] != file.lastModified() / 1000 || row[2] != file.length()) {
					mDb.update(table, describe(table, file, false), MediaColumns._ID + "=" + row[0],
							null);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	private static ContentValues describe(String table, File file, boolean added) {
		final String name = file.getName();
		final String extension = extension(name);
		final File parent = file.getParentFile();
		final long now = System.currentTimeMillis() / 1000;
		final ContentValues values = new ContentValues();
		values.put(MediaColumns.DATA, file.getPath());
		values.put(MediaColumns.DISPLAY_NAME, name);
		values.put(MediaColumns.SIZE, file.length());
		final int dot = name.lastIndexOf('.');
		values.put(MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
		values.put(BUCKET_ID, parent.getPath().toLowerCase(Locale.ROOT).hashCode());
		values.put(BUCKET_DISPLAY_NAME, parent.getName());
		// datetaken is always the file's modification time in milliseconds, even for a photo that
		// carries an EXIF date; the platform's media scanner takes the EXIF capture time first
		// when there is one.
		values.put(DATE_TAKEN, file.lastModified());
		values.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		if (added) {
			values.put(MediaColumns.DATE_ADDED, now);
		}
		if (IMAGES.equals(table)) {
			values.put(MediaColumns.MIME_TYPE, IMAGE_TYPES.get(extension));
			values.put(ORIENTATION, readExifOrientation(file));
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			if (bounds.outWidth > 0 && bounds.outHeight > 0) {
				values.put(MediaColumns.WIDTH, bounds.outWidth);
				values.put(MediaColumns.HEIGHT, bounds.outHeight);
			}
		} else {
			values.put(MediaColumns.MIME_TYPE, VIDEO_TYPES.get(extension));
		}
		return values;
	}

	private static String extension(String name) {
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	// --- EXIF ----------------------------------------------------------------------------------

	private static int readExifOrientation(File file) {
		try {
			final ExifInterface exif = new ExifInterface(file.getPath());
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Writes the orientation (degrees) into the file's EXIF tag and records the file's new time
	 * and size, so the next scan keeps the row as it is.
	 */
	private void writeExifOrientation(Row row, int degrees) {
		final int normalized = ((degrees % 360) + 360) % 360;
		final int tag;
		switch (normalized) {
			case 90:
				tag = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			case 180:
				tag = ExifInterface.ORIENTATION_ROTATE_180;
				break;
			case 270:
				tag = ExifInterface.ORIENTATION_ROTATE_270;
				break;
			default:
				tag = ExifInterface.ORIENTATION_NORMAL;
				break;
		}
		final File file = new File(row.path);
		try {
			final ExifInterface exif = new ExifInterface(row.path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(tag));
			exif.saveAttributes();
		} catch (IOException e) {
			Log.w(TAG, "Could not write the EXIF orientation of " + file + ": " + e);
		} catch (RuntimeException e) {
			Log.w(TAG, "Could not write the EXIF orientation of " + file + ": " + e);
		}
		final ContentValues values = new ContentValues();
		values.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		values.put(MediaColumns.SIZE, file.length());
		mDb.update(IMAGES, values, MediaColumns._ID + "=" + row.id, null);
	}
}
