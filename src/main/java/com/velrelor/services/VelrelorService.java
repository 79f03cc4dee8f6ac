/*
 * Builds each request address from the base address, a path and form-encoded pairs, fetches it
 * with HttpURLConnection and turns the JSON answer's "items" array into item objects through one
 * parser per type. Asynchronous calls run on the shared worker pool and post a Delivery to the
 * main-thread handler, which calls every registered listener. Category lists are followed by icon
 * downloads, with one callback per category. runInBackground and httpPost also serve the save and
 * tracking classes of this package.
 */
package com.velrelor.services;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.velrelor.data.AbstractCategory;
import com.velrelor.data.AddOnItem;
import com.velrelor.data.AlbumCategory;
import com.velrelor.data.AlbumItem;
import com.velrelor.data.WallpaperCategory;
import com.velrelor.data.WallpaperItem;
import com.velrelor.util.HttpClient;
import com.velrelor.util.Log;
import com.velrelor.wallpapers.hd.PattayaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the wallpaper web service. Asynchronous calls run on a worker thread and hand their
 * answer to the registered listeners on the main thread; synchronous calls block the calling
 * (worker) thread. Either way a failure gives null. Paged calls take 1-based inclusive start and
 * end indexes, and every catalogue request carries the content level of the family filter.
 *
 * The service's address is the system property {@link #SERVICE_URL_PROPERTY}, read at each call,
 * or the service's own host when it is not set.
 */
public class VelrelorService extends ContextWrapper {
	private static final String TAG = "VelrelorService";

	public static final String SERVICE_URL_PROPERTY = "velrelor.service.url";
	public static final String DEFAULT_SERVICE_URL = "http://services.wallpaper-portal.example";

	/**
	 * Both are in milliseconds: 15 s to connect and 30 s between reads, for GET and POST alike.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Replaced by getInstance when the application context changes; only read and written under
	 * getInstance's class lock.
	 */
	private static VelrelorService sInstance;

	/**
	 * An unbounded cached pool gives each task an idle or a new thread, so parallel downloads are
	 * not queued behind each other. Daemon threads do not keep the process's JVM running. The
	 * counter only names the threads "VelrelorService-1", "-2" and so on, and newThread is
	 * synchronized because the pool may call it from several threads.
	 */
	private static final ExecutorService sWorkers = Executors.newCachedThreadPool(new ThreadFactory() {
		private int mCount;

		@Override
		public synchronized Thread newThread(Runnable r) {
			final Thread thread = new Thread(r, "VelrelorService-" + (++mCount));
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Delivery iterates a snapshot, so a listener may add or remove listeners inside a callback;
	 * addIfAbsent keeps one entry per listener, so each one is called once per delivery.
	 */
	private final CopyOnWriteArrayList<VelrelorServiceListener> mListeners = new CopyOnWriteArrayList<VelrelorServiceListener>();

	private VelrelorService(Context base) {
		super(base);
	}

	/**
	 * The service over the application's context, made when first needed (and made again if the
	 * application was created anew).
	 */
	public static synchronized VelrelorService getInstance() {
		final Context application = PattayaApplication.sInstance.getApplicationContext();
		// Comparing the base context rebuilds the service after the application is created anew;
		// the new instance starts with no listeners.
		if (sInstance == null || sInstance.getBaseContext() != application) {
			sInstance = new VelrelorService(application);
		}
		return sInstance;
	}

	/**
	 * The family filter's content level, sent with every catalogue request.
	 */
	public static int getContentLevel() {
		return PattayaApplication.getContentLevel();
	}

	/**
	 * The service's base address, without a trailing slash.
	 */
	public static String getServiceUrl() {
		// The property is read at each call, so a change takes effect on the next request, and a
		// blank value counts as unset. A value with surrounding spaces and two trailing slashes
		// comes back without either.
		String url = System.getProperty(SERVICE_URL_PROPERTY);
		if (url == null || url.trim().length() == 0) {
			url = DEFAULT_SERVICE_URL;
		}
		url = url.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public float getDensity() {
		return getResources().getDisplayMetrics().density;
	}

	public DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	public void addAsyncListener(VelrelorServiceListener listener) {
		if (listener != null) {
			mListeners.addIfAbsent(listener);
		}
	}

	public void removeAsyncListener(VelrelorServiceListener listener) {
		mListeners.remove(listener);
	}

	// ---------------------------------------------------------------------------------------
	// Asynchronous calls

	/**
	 * Add-ons from start to end (1-based, inclusive) in the given order ("score").
	 */
	public void retrieveAddOnsAsync(final String sort, final int start, final int end) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				// A failed fetch is still delivered, as a null list.
				final ArrayList<AddOnItem> addOns = fetchItems(buildUrl("/addons", "sort", sort, "start", start,
						"end", end, "level", getContentLevel()), ADD_ON_PARSER);
				deliver(new Delivery() {
					@Override
					public void deliver(VelrelorServiceListener listener) {
						listener.onAddOnsReceived(VelrelorService.this, addOns);
					}
				});
			}
		});
	}

	/**
	 * The wallpaper categories, sorted with the comparator; then their icons.
	 */
	public void retrieveWallpaperCategoriesAsync2(final Comparator<WallpaperCategory> comparator) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				final ArrayList<WallpaperCategory> categories = fetchItems(buildUrl("/categories",
						"scope", "wallpaper", "level", getContentLevel()), WALLPAPER_CATEGORY_PARSER);
				// Sorting happens on the worker before delivery, so listeners get the list already
				// in comparator order; a null comparator keeps the service's order.
				if (categories != null && comparator != null) {
					Collections.sort(categories, comparator);
				}
				deliver(new Delivery() {
					@Override
					public void deliver(VelrelorServiceListener listener) {
						listener.onWallpaperCategoriesReceived(VelrelorService.this, categories);
					}
				});
				// Icons are fetched after the list is posted. Since the handler runs posts in
				// order, every icon callback arrives after the list callback. The icons are
				// downloaded one by one on this same worker.
				if (categories != null) {
					downloadCategoryIcons(categories);
				}
			}
		});
	}

	/**
	 * The album categories, sorted with the comparator; then their icons.
	 */
	public void retrieveAlbumCategoriesAsync(final Comparator<AlbumCategory> comparator) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				final ArrayList<AlbumCategory> categories = fetchItems(buildUrl("/categories",
						"scope", "album", "level", getContentLevel()), ALBUM_CATEGORY_PARSER);
				if (categories != null && comparator != null) {
					Collections.sort(categories, comparator);
				}
				deliver(new Delivery() {
					@Override
					public void deliver(VelrelorServiceListener listener) {
						listener.onAlbumCategoriesReceived(VelrelorService.this, categories);
					}
				});
				if (categories != null) {
					downloadCategoryIcons(categories);
				}
			}
		});
	}

	/**
	 * Reports a wallpaper: type 1 sexual content, 2 graphic violence, 3 abuse.
	 */
	public void reportAsync(final int wallpaperId, final int type) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				// The outcome is only logged; callers are never told whether the report arrived.
				final boolean sent = httpPost("/report", "wallpaperId", wallpaperId, "type", type);
				Log.d(TAG, "Report of wallpaper %d (type %d) sent: %b.", wallpaperId, type, sent);
			}
		});
	}

	/**
	 * Downloads each missing icon into the category icon cache, and tells the listeners about each
	 * category once its icon is there (or could not be had).
	 */
	private void downloadCategoryIcons(List<? extends AbstractCategory> categories) {
		for (final AbstractCategory category : categories) {
			final File file = category.getIconFile();
			// An existing non-empty file counts as the icon, so an icon is downloaded again only
			// when its file is missing or empty. A category with no icon URL is reported with
			// false.
			boolean success = file.isFile() && file.length() > 0;
			if (!success && category.getIconUrl() != null) {
				success = HttpClient.downloadFile(category.getIconUrl(), file);
			}
			final boolean result = success;
			deliver(new Delivery() {
				@Override
				public void deliver(VelrelorServiceListener listener) {
					listener.onCategoryIconDownloadCompleted(VelrelorService.this, category, result);
				}
			});
		}
	}

	// ---------------------------------------------------------------------------------------
	// Synchronous calls

	/**
	 * Wallpapers from start to end (1-based, inclusive) sorted by options ("popular", "recent",
	 * ...) in a category (0 for all).
	 */
	public ArrayList<WallpaperItem> retrieveWallpapers(String options, int categoryId, int start, int end) {
		// This runs on the caller's thread. Android rejects network access on the main thread, so
		// call it from a worker.
		return fetchItems(buildUrl("/wallpapers", "options", options, "category", categoryId, "start", start,
				"end", end, "level", getContentLevel()), WALLPAPER_PARSER);
	}

	public ArrayList<WallpaperItem> searchWallpapers(String key, String sortOrder, int start, int end) {
		return fetchItems(buildUrl("/wallpapers/search", "q", key, "sort", sortOrder, "start", start, "end", end,
				"level", getContentLevel()), WALLPAPER_PARSER);
	}

	public ArrayList<AlbumItem> retrieveAlbums(String options, int categoryId, int start, int end) {
		return fetchItems(buildUrl("/albums", "options", options, "category", categoryId, "start", start,
				"end", end, "level", getContentLevel()), ALBUM_PARSER);
	}

	public ArrayList<AlbumItem> searchAlbums(String key, String sortOrder, int start, int end) {
		return fetchItems(buildUrl("/albums/search", "q", key, "sort", sortOrder, "start", start, "end", end,
				"level", getContentLevel()), ALBUM_PARSER);
	}

	/**
	 * All the wallpapers of an album, in album order.
	 */
	public ArrayList<WallpaperItem> retrieveAlbumWallpapers(int albumId) {
		// The album id is part of the path, and the list is not paged.
		return fetchItems(buildUrl("/albums/" + albumId + "/wallpapers", "level", getContentLevel()),
				WALLPAPER_PARSER);
	}

	public ArrayList<WallpaperItem> retrieveAlbumWallpapers(AlbumItem album) {
		if (album == null) {
			return null;
		}
		return retrieveAlbumWallpapers((int) album.getId());
	}

	/**
	 * The web page that shows an album, for sharing.
	 */
	public String getAlbumShareUrl(int albumId) {
		// Uses the same base address as the requests, so changing the property changes shared
		// pages too.
		return getServiceUrl() + "/share/album/" + albumId;
	}

	// ---------------------------------------------------------------------------------------
	// Delivery and workers

	private interface Delivery {
		void deliver(VelrelorServiceListener listener);
	}

	/**
	 * Calls each listener registered at the time the main thread runs it.
	 */
	private void deliver(final Delivery delivery) {
		// Deliveries run in the order they were posted, because they share one main-thread
		// Handler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (VelrelorServiceListener listener : mListeners) {
					delivery.deliver(listener);
				}
			}
		});
	}

	/**
	 * Runs the task on one of the service's worker threads.
	 */
	static void runInBackground(final Runnable task) {
		sWorkers.execute(new Runnable() {
			@Override
			public void run() {
				// Only RuntimeExceptions are caught and logged. Without this, a failing task would
				// reach the thread's uncaught-exception handler, which on Android ends the app by
				// default. Errors still pass through.
				try {
					task.run();
				} catch (RuntimeException e) {
					Log.e(TAG, "Background task failed: " + e);
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// Parsing

	private interface ItemParser<T> {
		T parse(JSONObject json) throws JSONException;
	}

	private static final ItemParser<WallpaperItem> WALLPAPER_PARSER = new ItemParser<WallpaperItem>() {
		@Override
		public WallpaperItem parse(JSONObject json) throws JSONException {
			return new WallpaperItem(json);
		}
	};

	private static final ItemParser<AlbumItem> ALBUM_PARSER = new ItemParser<AlbumItem>() {
		@Override
		public AlbumItem parse(JSONObject json) throws JSONException {
			return new AlbumItem(json);
		}
	};

	private static final ItemParser<AddOnItem> ADD_ON_PARSER = new ItemParser<AddOnItem>() {
		@Override
		public AddOnItem parse(JSONObject json) throws JSONException {
			return new AddOnItem(json);
		}
	};

	private static final ItemParser<WallpaperCategory> WALLPAPER_CATEGORY_PARSER = new ItemParser<WallpaperCategory>() {
		@Override
		public WallpaperCategory parse(JSONObject json) throws JSONException {
			return new WallpaperCategory(json);
		}
	};

	private static final ItemParser<AlbumCategory> ALBUM_CATEGORY_PARSER = new ItemParser<AlbumCategory>() {
		@Override
		public AlbumCategory parse(JSONObject json) throws JSONException {
			return new AlbumCategory(json);
		}
	};

	/**
	 * The "items" of the answer, or null when the request or the answer fails.
	 */
	private static <T> ArrayList<T> fetchItems(String url, ItemParser<T> parser) {
		final String body = httpGet(url);
		if (body == null) {
			return null;
		}
		try {
			// Expects an object with an "items" array. One item that fails to parse fails the
			// whole list, while an empty array gives an empty list, not null.
			final JSONArray items = new JSONObject(body).getJSONArray("items");
			final ArrayList<T> list = new ArrayList<T>(items.length());
			for (int i = 0; i < items.length(); i++) {
				list.add(parser.parse(items.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			Log.w(TAG, "Bad answer from %s: %s", url, e.getMessage());
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// HTTP

	/**
	 * The service's address for the path, with the query made of name/value pairs; pairs with a
	 * null value are left out.
	 */
	private static String buildUrl(String path, Object... pairs) {
		// The "?" is always added, even when every value is null and the query is empty.
		return getServiceUrl() + path + "?" + encodeForm(pairs);
	}

	private static String encodeForm(Object... pairs) {
		final StringBuilder sb = new StringBuilder();
		// Even indexes are names and odd ones are values; a trailing name without a value is
		// ignored. For example, ("q", null, "start", 1) gives "start=1".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			// String.valueOf turns numbers into decimal text, and URLEncoder encodes a space as
			// "+".
			sb.append(encode(String.valueOf(pairs[i]))).append('=').append(encode(String.valueOf(pairs[i + 1])));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The body of a successful GET, or null.
	 */
	static String httpGet(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			final int code = connection.getResponseCode();
			// Only 200 counts as success here; any other code, 204 included, gives null.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "GET %s answered %d.", url, code);
				return null;
			}
			final InputStream in = connection.getInputStream();
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				// The body is decoded as UTF-8 whatever charset the answer declares.
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "GET %s failed: %s", url, e.toString());
			return null;
		} catch (ClassCastException e) {
			Log.w(TAG, "Not an HTTP address: %s", url);
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early return on a bad code.
				connection.disconnect();
			}
		}
	}

	/**
	 * Posts the name/value pairs as a form to the service's path; true when it was accepted.
	 */
	static boolean httpPost(String path, Object... pairs) {
		final String url = getServiceUrl() + path;
		HttpURLConnection connection = null;
		try {
			// The body is encoded before connecting so that its length can be set as the fixed
			// streaming length. That length must be known before getOutputStream, and it makes the
			// connection send Content-Length instead of buffering.
			final byte[] body = encodeForm(pairs).getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(body.length);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			final OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			final int code = connection.getResponseCode();
			// Unlike httpGet, any 2xx code counts as accepted, 204 included.
			if (code < 200 || code >= 300) {
				Log.w(TAG, "POST %s answered %d.", url, code);
				return false;
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "POST %s failed: %s", url, e.toString());
			return false;
		} catch (ClassCastException e) {
			Log.w(TAG, "Not an HTTP address: %s", url);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
