/*
 * Holds two bucket ids, computed once when the class loads, from paths under external storage
 * passed through SavedWallpaperDataSource.getBucketId. The private constructor keeps it from being
 * instantiated.
 */
package com.velrelor.wallpapers.datasource;

import android.os.Environment;

/**
 * The local media buckets that are not saved wallpapers: the camera folder and the download
 * folder of external storage. Their ids are computed as the media provider computes bucket ids
 * (see SavedWallpaperDataSource.getBucketId), so they compare with the ids of the feed's sets.
 */
public final class LocalDataSource {

	/**
	 * The path is read when the class initialises, so both ids reflect the storage directory as it
	 * was at first use.
	 */
	private static final String CAMERA_BUCKET_NAME = Environment.getExternalStorageDirectory()
			.toString() + "/DCIM/Camera";

	private static final String DOWNLOAD_BUCKET_NAME = Environment.getExternalStorageDirectory()
			.toString() + "/download";

	public static final long CAMERA_BUCKET_ID = SavedWallpaperDataSource
			.getBucketId(CAMERA_BUCKET_NAME);

	public static final long DOWNLOAD_BUCKET_ID = SavedWallpaperDataSource
			.getBucketId(DOWNLOAD_BUCKET_NAME);

	private LocalDataSource() {
	}
}
