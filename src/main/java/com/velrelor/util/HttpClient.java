/*
 * Downloads a URL to a file over HttpURLConnection, with optional progress callbacks; the
 * two-argument downloadFile passes no listener to the three-argument one. That method creates the
 * parent directory, checks the HTTP status, streams the body into a temporary file in the same
 * directory, then swaps it into place. Every failure is logged through Log.w and returned as false
 * rather than thrown.
 */
package com.velrelor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP downloads.
 */
public final class HttpClient {

	private static final String TAG = HttpClient.class.getSimpleName();

	/**
	 * Timeouts in milliseconds: 15 s to connect, 30 s waiting for data.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final int BUFFER_SIZE = 8192;

	private HttpClient() {
	}

	/**
	 * Progress of a download: bytes so far, and the whole size or -1 when it is not known.
	 */
	public interface DownloadProgress {
		void onProgress(long done, long total);
	}

	public static boolean downloadFile(String url, File dest) {
		return downloadFile(url, dest, null);
	}

	/**
	 * Downloads url into dest, telling progress (if not null) of each block. The body is written
	 * to a temporary file beside dest, which is renamed to dest only when the whole body has
	 * arrived, so dest is never left half written.
	 * @return true on success; false on any failure (bad url, HTTP status other than 2xx, I/O
	 * error), in which case dest is left as it was.
	 */
	public static boolean downloadFile(String url, File dest, DownloadProgress progress) {
		if (url == null || url.length() == 0 || dest == null) {
			return false;
		}
		HttpURLConnection connection = null;
		File temp = null;
		try {
			final File parent = dest.getAbsoluteFile().getParentFile();
			// The second isDirectory covers a directory created by someone else between the check
			// and mkdirs, which then returns false.
			if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
				Log.w(TAG, "Cannot create directory %s.", parent);
				return false;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			// getResponseCode sends the request; a 3xx that still reaches this point counts as
			// failure.
			final int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.w(TAG, "Download of %s failed with HTTP %d.", url, status);
				return false;
			}
			// Same directory as dest, so the final rename stays on one file system; createTempFile
			// throws IllegalArgumentException for a dest name under three characters, which ends
			// as false below.
			temp = File.createTempFile(dest.getName(), ".tmp", parent);
			// -1 when the server sends no length; handed to the listener as it is.
			final long total = connection.getContentLength();
			long done = 0;
			final InputStream in = connection.getInputStream();
			try {
				final OutputStream out = new FileOutputStream(temp);
				try {
					final byte[] buffer = new byte[BUFFER_SIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						done += read;
						if (progress != null) {
							progress.onProgress(done, total);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// An existing dest is deleted first because File.renameTo may fail when the target
			// exists.
			if (dest.exists() && !dest.delete()) {
				Log.w(TAG, "Cannot replace %s.", dest);
				return false;
			}
			if (!temp.renameTo(dest)) {
				Log.w(TAG, "Cannot rename %s to %s.", temp, dest);
				return false;
			}
			// Cleared so the finally block removes a temp file only when the download did not
			// complete.
			temp = null;
			return true;
		} catch (IOException e) {
			Log.w(TAG, "Download of %s failed: %s", url, e);
			return false;
		} catch (RuntimeException e) {
			Log.w(TAG, "Download of %s failed: %s", url, e);
			return false;
		} finally {
			if (temp != null) {
				temp.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
