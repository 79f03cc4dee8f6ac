/*
 * Fetches an album's wallpaper list, downloads each wallpaper into a temporary folder for that
 * album and updates the progress notification after every item. It then moves the downloaded files
 * into the album's saved folder, has the media scanner index them and replaces the progress with a
 * message telling how many were saved. Failed downloads and failed moves are skipped, not retried,
 * and only lower that count.
 */
package com.velrelor.services;

import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaScannerConnection;

import com.velrelor.data.WallpaperItem;
import com.velrelor.util.HttpClient;
import com.velrelor.util.Log;
import com.velrelor.wallpapers.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Saves all the wallpapers of an album of the service into the album's folder
 * (CacheManager.getSavedAlbumDirectory), on a worker thread, with its progress in an ongoing
 * notification. The files are gathered in the temporary folder first, so the album's folder only
 * fills once the downloads are over.
 */
public final class SaveAlbumService {
	private static final String TAG = "SaveAlbumService";
	/**
	 * Album notifications use this range and single wallpapers use 0x5a000000, so an album and a
	 * wallpaper with the same id never share a notification. Only the low 24 bits of the id are
	 * added: album 5 gives 0x5b000005.
	 */
	private static final int NOTIFICATION_ID_BASE = 0x5b000000;

	private SaveAlbumService() {
	}

	/**
	 * @param onOpen sent when the notification is tapped (the saved wallpapers).
	 */
	public static void saveAlbum(Context context, final int albumId, final String albumName, final PendingIntent onOpen) {
		final Context app = context.getApplicationContext();
		VelrelorService.runInBackground(new Runnable() {
			@Override
			public void run() {
				save(app, albumId, albumName, onOpen);
			}
		});
	}

	private static void save(Context context, int albumId, String albumName, PendingIntent onOpen) {
		final String title = albumName == null ? "" : albumName;
		final ProgressNotification notification = new ProgressNotification(context,
				NOTIFICATION_ID_BASE + (albumId & 0xffffff), title, onOpen);
		notification.update(-1, "");

		final CacheManager cache = CacheManager.getInstance();
		final List<WallpaperItem> wallpapers = VelrelorService.getInstance().retrieveAlbumWallpapers(albumId);
		// A failed or empty list, or an album name that gives no file name, ends the job before
		// any folder is made.
		if (wallpapers == null || wallpapers.isEmpty() || CacheManager.toFileName(albumName).length() == 0) {
			Log.w(TAG, "Could not get the wallpapers of album %d.", albumId);
			notification.finish(context.getString(R.string.download_album_failed, title));
			return;
		}

		final File temp = new File(cache.getVelrelorTempDir(), "downloads/album_" + albumId);
		CacheManager.cleanDir(temp);
		temp.mkdirs();

		final int count = wallpapers.size();
		final List<File> downloaded = new ArrayList<File>();
		final Set<String> names = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			final WallpaperItem item = wallpapers.get(i);
			String name = CacheManager.toFileName(item.getTitle());
			// An empty or repeated title gets the wallpaper id appended. Two "Sunset" items with
			// ids 7 and 9 become "Sunset.jpg" and "Sunset_9.jpg", and an untitled item with id 4
			// becomes "wallpaper_4.jpg".
			if (name.length() == 0 || names.contains(name)) {
				name = (name.length() == 0 ? "wallpaper" : name) + "_" + item.getId();
			}
			names.add(name);
			final File file = new File(temp, name + ".jpg");
			if (HttpClient.downloadFile(item.getWallpaperUrl(), file)) {
				downloaded.add(file);
			}
			// Every item counts, whether it downloaded or not; integer division makes 3 items show
			// 33, 66 and 100.
			notification.update((i + 1) * 100 / count, (i + 1) + "/" + count);
		}

		final File albumDir = cache.getSavedAlbumDirectory(albumName);
		albumDir.mkdirs();
		final List<String> paths = new ArrayList<String>();
		for (File file : downloaded) {
			final File dest = new File(albumDir, file.getName());
			if (SaveWallpaperService.moveFile(file, dest)) {
				paths.add(dest.getPath());
			}
		}
		CacheManager.cleanDir(temp);
		temp.delete();
		if (paths.isEmpty()) {
			// File.delete removes a folder only when it is empty, so an album folder that already
			// held files stays.
			albumDir.delete();
		} else {
			MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
		}

		Log.d(TAG, "Saved %d of %d wallpapers of album %d into %s.", paths.size(), count, albumId, albumDir);
		// There are three endings: all saved, none saved, or some missing. For example, 8 of 10
		// saved gives the error message with 2 and 10.
		if (paths.size() == count) {
			notification.finish(context.getString(R.string.download_album_completed, title, count));
		} else if (paths.isEmpty()) {
			notification.finish(context.getString(R.string.download_album_failed, title));
		} else {
			notification.finish(context.getString(R.string.download_album_error, title, count - paths.size(), count));
		}
	}
}
