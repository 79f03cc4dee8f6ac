/*
 * Lists the image files of its directories, sorts them by path and returns the one after the path
 * stored under a key built from the sorted directory list. It then stores the new path. The
 * position lives in the "wallpaper_sets" preferences, not in the object. Decoding sub-samples by
 * powers of two so that both sides stay within MAX_SIZE.
 */
package com.velrelor.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Wallpaper set over the images (.jpg, .jpeg, .png) of one or more directories. The images are
 * taken in turn, in path order; the last one taken is kept in the preferences, so the turn goes on
 * with a new set over the same directories.
 */
public class DirectoryWallpaperSet extends AbstractWallpaperSet {

	private static final long serialVersionUID = 2265371939467706521L;

	private static final String PREFS_NAME = "wallpaper_sets";

	private static final String KEY_PREFIX = "directory:";

	/**
	 * Longest side a decoded wallpaper may have; larger images are sub-sampled.
	 */
	private static final int MAX_SIZE = 2048;

	/**
	 * Only plain files with an image extension pass, so subfolders are never searched.
	 */
	private static final FileFilter IMAGE_FILTER = new FileFilter() {
		public boolean accept(File file) {
			return file.isFile() && isImage(file.getName());
		}
	};

	private final transient Context mContext;

	private final String[] mDirectories;

	public DirectoryWallpaperSet(Context context, String directory) {
		this(context, new String[] { directory });
	}

	/**
	 * A set over the images of all the given directories, taken in turn as one list.
	 */
	public DirectoryWallpaperSet(Context context, String[] directories) {
		if (context == null) throw new IllegalArgumentException("context may not be null.");
		if (directories == null) throw new IllegalArgumentException("directories may not be null.");
		mContext = context;
		// The array is copied, so later changes by the caller alter neither the set nor its
		// preference key.
		mDirectories = directories.clone();
	}

	static boolean isImage(String filename) {
		// Locale.US keeps lower-casing stable in every default locale, so "PHOTO.JPG" matches
		// ".jpg".
		final String name = filename.toLowerCase(Locale.US);
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
	}

	/**
	 * Returns the images of the directories, sorted by path.
	 */
	File[] listImages() {
		final ArrayList<File> images = new ArrayList<File>();
		for (String directory : mDirectories) {
			if (TextUtils.isEmpty(directory)) continue;
			// listFiles gives null for a missing or unreadable directory, which is then skipped
			// like an empty one.
			final File[] files = new File(directory).listFiles(IMAGE_FILTER);
			if (files != null) images.addAll(Arrays.asList(files));
		}
		final File[] result = images.toArray(new File[images.size()]);
		// Sorting gives the same order on every call, whatever order the file system lists entries
		// in.
		Arrays.sort(result);
		return result;
	}

	private String getKey() {
		// Sorted on a copy, so the same directories given in any order share one key: {"/b", "/a"}
		// gives "directory:/a|/b".
		final String[] directories = mDirectories.clone();
		Arrays.sort(directories);
		return KEY_PREFIX + TextUtils.join("|", directories);
	}

	/**
	 * Returns the image after the one taken last, the first after the end, or null when the
	 * directories hold no image.
	 */
	File nextImage() {
		final File[] images = listImages();
		if (images.length == 0) return null;
		final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String key = getKey();
		final String last = prefs.getString(key, null);
		// The first image is used when nothing is stored yet, and also when no path comes after
		// the stored one.
		File next = images[0];
		if (last != null) {
			for (File image : images) {
				// Takes the first path greater than the stored one, so a deleted last image does
				// not break the turn. With a.jpg, b.jpg, c.jpg, a stored b.jpg gives c.jpg. A
				// stored c.jpg finds nothing and wraps to a.jpg.
				if (image.getPath().compareTo(last) > 0) {
					next = image;
					break;
				}
			}
		}
		// commit writes synchronously, so the new position is saved before the image is returned.
		prefs.edit().putString(key, next.getPath()).commit();
		return next;
	}

	@Override
	public Bitmap getNextWallpaper() {
		final File image = nextImage();
		return image != null ? decode(image) : null;
	}

	static Bitmap decode(File image) {
		final String path = image.getPath();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read and no pixels are allocated.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles until both sides fit. For 5000x3000, a sample size of 2 gives 2500x1500, still
		// too wide; 4 gives 1250x750.
		while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Local images have no wallpaper item.
	 */
	@Override
	public WallpaperItem getNextWallpaperWidgetItem() {
		return null;
	}
}
