/*
 * Builds every path from the external storage root each time it is asked, creating missing folders
 * on the way, so the paths keep working after the cache is wiped. Also empties folders recursively
 * and turns album names into file names.
 */
package com.velrelor.services;

import android.os.Environment;

import com.velrelor.wallpapers.hd.PattayaApplication;

import java.io.File;

/**
 * The app's folders on external storage, all under "<external storage>/Velrelor": the temporary
 * folder (thumbnail cache, wallpaper cache, downloaded icons, downloads in progress), the saved
 * wallpapers (PattayaApplication.WALLPAPER_PATH) and, inside it, the saved albums, one sub-folder per album
 * name. The paths are worked out at each call, so they follow the storage the platform reports.
 */
public final class CacheManager {
	private static final String ROOT_DIRECTORY = "Velrelor";
	private static final String TEMP_DIRECTORY = "temp";
	private static final String THUMBNAIL_DIRECTORY = "thumbnails";
	private static final String WALLPAPER_CACHE_DIRECTORY = "wallpapers";
	private static final String ALBUMS_DIRECTORY = "Albums";

	private static CacheManager sInstance;

	/**
	 * Created lazily under the class lock. The instance holds no state, so all callers share the
	 * same path logic.
	 */
	public static synchronized CacheManager getInstance() {
		if (sInstance == null) {
			sInstance = new CacheManager();
		}
		return sInstance;
	}

	private CacheManager() {
	}

	/**
	 * Deletes everything inside the folder, and keeps the folder.
	 */
	public static void cleanDir(File dir) {
		if (dir == null) {
			return;
		}
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// Depth first: a subfolder is emptied before its own delete, since File.delete does not
		// remove a non-empty directory. Failed deletions are left in place without notice.
		for (File file : files) {
			if (file.isDirectory()) {
				cleanDir(file);
			}
			file.delete();
		}
	}

	/**
	 * A name that can be used as a file name: path separators and other characters that file
	 * systems refuse become '_'. Gives "" for null or blank names.
	 */
	public static String toFileName(String name) {
		if (name == null) {
			return "";
		}
		// Trims, then replaces each forbidden character: " my/album:1 " becomes "my_album_1".
		String result = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
		// A name of dots only would mean this or the parent folder.
		if (result.matches("\\.*")) {
			return "";
		}
		// Capped at 100 characters, so two long names that share their first 100 map to one
		// folder.
		if (result.length() > 100) {
			result = result.substring(0, 100);
		}
		return result;
	}

	/**
	 * mkdirs also creates any missing parents.
	 */
	private static File ensure(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	private File getRootDirectory() {
		return new File(Environment.getExternalStorageDirectory(), ROOT_DIRECTORY);
	}

	public File getVelrelorTempDir() {
		return ensure(new File(getRootDirectory(), TEMP_DIRECTORY));
	}

	public File getThumbnailCacheDirectory() {
		return ensure(new File(getVelrelorTempDir(), THUMBNAIL_DIRECTORY));
	}

	public File getWallpaperCacheDirectory() {
		return ensure(new File(getVelrelorTempDir(), WALLPAPER_CACHE_DIRECTORY));
	}

	public File getSavedWallpaperDirectory() {
		return ensure(new File(PattayaApplication.WALLPAPER_PATH));
	}

	public File getSavedAlbumsDirectory() {
		return ensure(new File(PattayaApplication.WALLPAPER_PATH, ALBUMS_DIRECTORY));
	}

	/**
	 * The folder of a saved album; it exists only once the album has been saved.
	 */
	public File getSavedAlbumDirectory(String albumName) {
		return new File(getSavedAlbumsDirectory(), toFileName(albumName));
	}

	/**
	 * True when the album's folder holds at least one file. Albums are kept by name, so the id
	 * does not take part.
	 */
	public boolean isAlbumSaved(int albumId, String albumName) {
		// An empty file name would resolve to the Albums folder itself, which holds the other
		// albums, so a blank name answers false before the lookup.
		if (toFileName(albumName).length() == 0) {
			return false;
		}
		final String[] files = getSavedAlbumDirectory(albumName).list();
		// list gives null when the folder is missing, which counts as not saved.
		return files != null && files.length > 0;
	}

	/**
	 * Deletes all cached data (the temporary folder's content); saved wallpapers and albums stay.
	 */
	public void clearAllVelrelorCache() {
		// Builds the temp path without ensure, so clearing never creates a folder just to empty
		// it; the temp folder itself stays.
		cleanDir(new File(getRootDirectory(), TEMP_DIRECTORY));
	}

	/**
	 * Makes the folders again, e.g. after clearAllVelrelorCache.
	 */
	public void ensureDirs() {
		getThumbnailCacheDirectory();
		getWallpaperCacheDirectory();
		// The two icon folders are created only here; none of the getters above make them.
		ensure(new File(getVelrelorTempDir(), "images/category_icons"));
		ensure(new File(getVelrelorTempDir(), "images/addon_icons"));
		getSavedWallpaperDirectory();
		getSavedAlbumsDirectory();
	}
}
