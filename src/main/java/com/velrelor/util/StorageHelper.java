/*
 * Wraps two static Environment calls for the primary shared storage, its root directory and its
 * mount state, so callers go through one class.
 */
package com.velrelor.util;

import android.os.Environment;

import java.io.File;

/**
 * The external storage the app saves wallpapers and caches on.
 */
public final class StorageHelper {

	private StorageHelper() {
	}

	public static File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * @return one of the Environment.MEDIA_* states, e.g. Environment.MEDIA_MOUNTED.
	 */
	public static String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}
}
