/*
 * Sends one usage event per call to the service's "/track" path, as a form of the event name and
 * the item's id. Each send runs on a VelrelorService worker thread, so callers on the main thread
 * never wait for the network.
 */
package com.velrelor.services;

/**
 * Tells the wallpaper service what the user does with its items, so that its counters (downloads,
 * uses as wallpaper, category clicks) follow. Each event is sent on a worker thread; failures are
 * only logged.
 */
public final class FlikierTracker {

	private FlikierTracker() {
	}

	public static void clickWallpaperCategory(int categoryId) {
		track("clickWallpaperCategory", categoryId);
	}

	public static void setAsWallpaper(int wallpaperId) {
		track("setAsWallpaper", wallpaperId);
	}

	public static void setAsAlbum(int albumId) {
		track("setAsAlbum", albumId);
	}

	public static void downloadWallpaper(int wallpaperId) {
		track("downloadWallpaper", wallpaperId);
	}

	public static void downloadAlbum(int albumId) {
		track("downloadAlbum", albumId);
	}

	/**
	 * The HTTP result is dropped, so a lost event is never retried and the caller is not told
	 * about it.
	 */
	private static void track(final String event, final int id) {
		VelrelorService.runInBackground(new Runnable() {
			@Override
			public void run() {
				VelrelorService.httpPost("/track", "event", event, "id", id);
			}
		});
	}
}
