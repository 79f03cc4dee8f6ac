/*
 * Turns a URI string into a bitmap in three steps. First it looks in the in-memory cache chosen by
 * the requested size. Otherwise it fetches the bytes, downloading http and https into a file named
 * by cacheId or by a hash of the URL, and reusing a non-empty file already there. Then it decodes
 * twice, once for the bounds and once with a power-of-two sample size. Cache keys join the URI and
 * the requested limits, so one image asked for at two sizes is decoded and kept twice.
 */
package com.velrelor.wallpapers.texture;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import com.velrelor.services.CacheManager;
import com.velrelor.util.HttpClient;
import com.velrelor.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Loads images by URI as bitmaps no larger than a given size. http(s) images are downloaded
 * once into CacheManager's wallpaper cache directory; file, content and android.resource URIs
 * (and plain paths) are opened through the ContentResolver. Decoded bitmaps are kept in two small
 * in-memory caches, one for thumbnails and one for wallpapers, which clearThumbnailCache and
 * clearWallpaperCache empty (the directories on disk are cleaned by their owner).
 */
public final class UriTexture {

	private static final String TAG = "UriTexture";

	/** Requests no larger than this on both sides count as thumbnails. */
	private static final int THUMBNAIL_MAX_SIZE = 256;

	/**
	 * Both caches are sized in bytes through sizeOf and shared by the whole process: 4 MB for
	 * thumbnails and 16 MB for wallpapers.
	 */
	private static final LruCache<String, Bitmap> sThumbnailCache = newCache(4 * 1024 * 1024);
	private static final LruCache<String, Bitmap> sWallpaperCache = newCache(16 * 1024 * 1024);

	private UriTexture() {
	}

	/**
	 * Decodes the image at uri within maxResolutionX x maxResolutionY (a power-of-two sample
	 * size). cacheId names the downloaded file in the wallpaper cache; 0 derives the name from the
	 * URI. Downloads connect directly: proxy is the form the callers use, who pass null. Returns
	 * null if the data is not an image.
	 */
	public static Bitmap createFromUri(Context context, String uri, int maxResolutionX,
			int maxResolutionY, long cacheId, Proxy proxy) throws IOException,
			URISyntaxException {
		if (uri == null) {
			// A null URI is reported as a syntax error, not as a NullPointerException.
			throw new URISyntaxException("null", "No URI");
		}
		// Example: "a.jpg" asked for at 256 by 256 gets the key "a.jpg#256x256" and goes to the
		// thumbnail cache.
		final String key = uri + '#' + maxResolutionX + 'x' + maxResolutionY;
		final LruCache<String, Bitmap> memory = isThumbnail(maxResolutionX, maxResolutionY)
				? sThumbnailCache : sWallpaperCache;
		final Bitmap cached = memory.get(key);
		// A recycled bitmap still in the cache is skipped, decoded again, and then replaces the
		// entry.
		if (cached != null && !cached.isRecycled()) {
			return cached;
		}

		final Bitmap bitmap;
		// java.net.URI rejects malformed strings, such as ones with spaces, with
		// URISyntaxException before any file is touched.
		final String scheme = new URI(uri).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			final File file = download(uri, cacheId);
			// The downloaded file is decoded through a file Uri, the same path that local files
			// take.
			bitmap = decodeUri(context.getContentResolver(), Uri.fromFile(file), maxResolutionX,
					maxResolutionY);
		} else {
			// A string without a scheme is taken as a file path.
			final Uri parsed = scheme == null ? Uri.fromFile(new File(uri)) : Uri.parse(uri);
			bitmap = decodeUri(context.getContentResolver(), parsed, maxResolutionX,
					maxResolutionY);
		}
		// A null result, meaning the data is not an image, is not cached and is tried again on
		// every call.
		if (bitmap != null) {
			memory.put(key, bitmap);
		}
		return bitmap;
	}

	public static void clearThumbnailCache() {
		sThumbnailCache.evictAll();
	}

	public static void clearWallpaperCache() {
		sWallpaperCache.evictAll();
	}

	private static boolean isThumbnail(int maxResolutionX, int maxResolutionY) {
		return maxResolutionX <= THUMBNAIL_MAX_SIZE && maxResolutionY <= THUMBNAIL_MAX_SIZE;
	}

	private static LruCache<String, Bitmap> newCache(int maxBytes) {
		return new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// At least 1, so every entry counts against the limit.
				return Math.max(1, value.getByteCount());
			}
		};
	}

	/**
	 * The cached file of the URL, downloaded first if it is not there yet.
	 */
	private static File download(String url, long cacheId) throws IOException {
		final File directory = CacheManager.getInstance().getWallpaperCacheDirectory();
		// Example: a cacheId of 255 names the file "00000000000000ff". With 0, the URL's 64-bit
		// hash is used instead.
		final long id = cacheId != 0 ? cacheId : hash64(url);
		final File file = new File(directory, String.format("%016x", id));
		// A missing or empty file is downloaded again, while a non-empty one is reused as is.
		if (file.isFile() && file.length() > 0) {
			return file;
		}

		// A false result becomes an IOException. Whatever the failed download left in the file is
		// not removed here.
		if (!HttpClient.downloadFile(url, file)) {
			throw new IOException("Could not download " + url);
		}
		Log.d(TAG, "Downloaded %s into %s", url, file);
		return file;
	}

	private static Bitmap decodeUri(ContentResolver cr, Uri uri, int maxResolutionX,
			int maxResolutionY) throws IOException {
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The stream is opened twice because the bounds pass reads it through. Each stream is
		// closed in finally.
		InputStream in = open(cr, uri);
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			close(in);
		}
		final BitmapFactory.Options options = decodeOptions(bounds, maxResolutionX,
				maxResolutionY);
		// Null options mean the data is not a decodable image, so the second open is skipped.
		if (options == null) {
			return null;
		}
		in = open(cr, uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			close(in);
		}
	}

	private static InputStream open(ContentResolver cr, Uri uri) throws IOException {
		final InputStream in;
		try {
			in = cr.openInputStream(uri);
		} catch (RuntimeException e) {
			// An unknown or refused URI fails like a missing file.
			throw new IOException("Cannot open " + uri, e);
		}
		// openInputStream can return null, and that case gets the same IOException.
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		return in;
	}

	/**
	 * Options that decode the image with the smallest power-of-two sample size that brings it
	 * within the limits (a limit of 0 or less means none), or null if the bounds show no image.
	 */
	private static BitmapFactory.Options decodeOptions(BitmapFactory.Options bounds,
			int maxResolutionX, int maxResolutionY) {
		final int width = bounds.outWidth;
		final int height = bounds.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Example: a 1000 by 600 image limited to 256 by 256 doubles the sample size to 4, giving
		// about 250 by 150.
		while ((maxResolutionX > 0 && width / sampleSize > maxResolutionX)
				|| (maxResolutionY > 0 && height / sampleSize > maxResolutionY)) {
			sampleSize *= 2;
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return options;
	}

	/**
	 * FNV-1a over the characters of the string.
	 */
	private static long hash64(String s) {
		long hash = 0xcbf29ce484222325L;
		for (int i = 0; i < s.length(); i++) {
			// Each 16-bit char is mixed in whole, not byte by byte.
			hash ^= s.charAt(i);
			hash *= 0x100000001b3L;
		}
		// The multiply wraps on overflow, so the result can be negative. %016x then prints its
		// two's-complement bits.
		return hash;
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
