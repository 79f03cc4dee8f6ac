/*
 * Buffers entries in mPending and, on flush, writes each one to a file named after its key in hex,
 * going through a temporary file and a rename. Every public method is synchronized on the
 * instance, so puts, reads and flushes never interleave. mDirectory is resolved from CacheManager
 * when first needed and reset by close. Until CacheManager yields a directory, reads find nothing
 * and flush keeps its entries pending.
 */
package com.velrelor.wallpapers.cache;

import com.velrelor.services.CacheManager;
import com.velrelor.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A named folder of cached thumbnails under CacheManager's thumbnail cache directory, e.g.
 * "pattaya-thumbs" or "search/0000006100000062". Entries are kept in memory when put and written
 * to their files on flush; get reads the memory first, then the folder. The folder is found
 * when first needed, so a cache may be created before the CacheManager is ready, and a closed
 * cache opens again on its next use.
 */
public final class DiskCache {

	private static final String TAG = "DiskCache";

	private final String mName;

	private File mDirectory;

	/** Entries put since the last flush. */
	private final HashMap<Long, byte[]> mPending = new HashMap<Long, byte[]>();

	public DiskCache(String name) {
		mName = name;
	}

	/**
	 * Keeps the data for the key; it reaches the folder on the next flush.
	 */
	public synchronized void put(long key, byte[] data) {
		// A null payload is dropped, so get can use null to mean absent.
		if (data == null) {
			return;
		}
		// Replaces any earlier pending entry for the key, and the caller's array is stored as is,
		// so changing it later changes the cached bytes.
		mPending.put(key, data);
	}

	/**
	 * The data for the key, or null if none is cached.
	 */
	public synchronized byte[] get(long key) {
		final byte[] pending = mPending.get(key);
		if (pending != null) {
			return pending;
		}
		final File file = getFile(key);
		if (file == null || !file.isFile()) {
			return null;
		}
		final byte[] data = new byte[(int) file.length()];
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int read = 0;
			while (read < data.length) {
				final int n = in.read(data, read, data.length - read);
				// A file that shrinks while being read returns null rather than partly filled
				// bytes.
				if (n < 0) {
					return null;
				}
				read += n;
			}
			return data;
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Writes the entries put since the last flush into the folder.
	 */
	public synchronized void flush() {
		if (mPending.isEmpty()) {
			return;
		}
		final File directory = getDirectory();
		if (directory == null) {
			// Without a directory the entries stay pending for a later flush.
			return;
		}
		directory.mkdirs();
		for (Map.Entry<Long, byte[]> entry : mPending.entrySet()) {
			final File file = getFile(entry.getKey());
			// Writing to a .tmp file and then renaming it means no file under the key's name is
			// ever left half-written.
			final File temp = new File(directory, file.getName() + ".tmp");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(temp);
				out.write(entry.getValue());
				out.close();
				out = null;
				// A failed rename discards this entry's data instead of leaving the temporary file
				// behind.
				if (!temp.renameTo(file)) {
					temp.delete();
				}
			} catch (IOException e) {
				Log.w(TAG, "Could not write %s: %s", file, e);
				temp.delete();
			} finally {
				close(out);
			}
		}
		// Cleared even for entries that failed to write, so a failed write is not tried again.
		mPending.clear();
	}

	/**
	 * Flushes and lets go of the folder; the cache opens again when next used.
	 */
	public synchronized void close() {
		flush();
		// The next use resolves the directory again through CacheManager.
		mDirectory = null;
	}

	/**
	 * Forgets every entry and deletes the files of the folder.
	 */
	public synchronized void deleteAll() {
		mPending.clear();
		final File directory = getDirectory();
		if (directory == null) {
			return;
		}
		final File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only plain files are removed; subfolders and their contents stay in place.
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	private File getDirectory() {
		if (mDirectory == null) {
			final CacheManager manager = CacheManager.getInstance();
			final File root = manager == null ? null : manager.getThumbnailCacheDirectory();
			if (root != null) {
				mDirectory = new File(root, mName);
			}
		}
		return mDirectory;
	}

	private File getFile(long key) {
		final File directory = getDirectory();
		// The name is zero-padded 16-digit hex: key 255 becomes file 00000000000000ff, and a
		// negative key uses its two's-complement bits.
		return directory == null ? null : new File(directory, String.format("%016x", key));
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing to do.
			}
		}
	}
}
