/*
 * Downloads one wallpaper on a worker thread into a ".part" file in the temporary folder while a
 * progress notification follows the bytes. The file is then moved to its saved name and indexed by
 * the media scanner, and the saved notification is shown. On any failure the partial file is
 * deleted and a toast tells the user. SaveAlbumService also uses moveFile.
 */
package com.velrelor.services;

import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velrelor.util.HttpClient;
import com.velrelor.util.Log;
import com.velrelor.util.VelrelorUtil;
import com.velrelor.wallpapers.hd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a wallpaper of the service into the saved-wallpapers folder as "<title>.jpg", on a worker
 * thread, with its progress in an ongoing notification. The media scanner is told about the new
 * file, and the "saved" notification (VelrelorUtil) then opens it.
 */
public final class SaveWallpaperService {
	private static final String TAG = "SaveWallpaperService";
	/**
	 * Single wallpapers use this range and albums use 0x5b000000; only the low 24 bits of the
	 * wallpaper id are added.
	 */
	private static final int NOTIFICATION_ID_BASE = 0x5a000000;

	private SaveWallpaperService() {
	}

	/**
	 * @param onOpen sent when the progress notification is tapped (the saved wallpapers).
	 */
	public static void saveWallpaper(Context context, final int wallpaperId, final String title,
			final String contentUrl, final PendingIntent onOpen) {
		// The application context is kept so that the worker does not hold on to the caller, such
		// as an activity.
		final Context app = context.getApplicationContext();
		VelrelorService.runInBackground(new Runnable() {
			@Override
			public void run() {
				final File file = save(app, wallpaperId, title, contentUrl, onOpen);
				if (file != null) {
					VelrelorUtil.showSaveWallpaperNotification(app, file.getPath(), true);
				} else {
					final String name = title == null ? "" : title;
					// A Toast needs a thread with a Looper, which the worker lacks, so the toast
					// is posted to the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(app, app.getString(R.string.download_wallpaper_failed, name),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Downloads and stores the wallpaper; gives the saved file, or null.
	 */
	private static File save(Context context, int wallpaperId, String title, String contentUrl, PendingIntent onOpen) {
		final CacheManager cache = CacheManager.getInstance();
		String name = CacheManager.toFileName(title);
		if (name.length() == 0) {
			// A title that gives no file name becomes "wallpaper_<id>". A title that gives an
			// existing file name replaces that file, because moveFile deletes the target first.
			name = "wallpaper_" + wallpaperId;
		}
		final File dest = new File(cache.getSavedWallpaperDirectory(), name + ".jpg");
		final File part = new File(cache.getVelrelorTempDir(), "downloads/wallpaper_" + wallpaperId + ".part");

		final ProgressNotification notification = new ProgressNotification(context,
				NOTIFICATION_ID_BASE + (wallpaperId & 0xffffff), title == null ? name : title, onOpen);
		notification.update(-1, "");
		final boolean downloaded = HttpClient.downloadFile(contentUrl, part,
				new HttpClient.DownloadProgress() {
					@Override
					public void onProgress(long done, long total) {
						// An unknown total (0 or less) leaves the bar indeterminate. Otherwise 512
						// of 2048 bytes gives 25, and update skips repeated percents, so reports
						// for every chunk do not repost the notification.
						if (total > 0) {
							final int percent = (int) (done * 100 / total);
							notification.update(percent, percent + "%");
						}
					}
				});
		// The progress is removed before the outcome is known; the caller in saveWallpaper shows
		// success or failure.
		notification.cancel();

		if (!downloaded || !moveFile(part, dest)) {
			part.delete();
			Log.w(TAG, "Could not save wallpaper %d from %s.", wallpaperId, contentUrl);
			return null;
		}
		MediaScannerConnection.scanFile(context, new String[] { dest.getPath() }, null, null);
		Log.d(TAG, "Saved wallpaper %d as %s.", wallpaperId, dest);
		return dest;
	}

	/**
	 * Moves the file, replacing the target; copies when a rename is not possible.
	 */
	static boolean moveFile(File from, File to) {
		final File parent = to.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		// An existing target is removed first so that the move replaces it.
		if (to.exists()) {
			to.delete();
		}
		// renameTo can fail, for instance across storage volumes; the byte copy below handles that
		// case.
		if (from.renameTo(to)) {
			return true;
		}
		try {
			final InputStream in = new FileInputStream(from);
			try {
				final OutputStream out = new FileOutputStream(to);
				try {
					final byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// The source is deleted only after the copy is complete and both streams are closed.
			// On an IOException the half-written target is removed and the source is kept.
			from.delete();
			return true;
		} catch (IOException e) {
			to.delete();
			return false;
		}
	}
}
