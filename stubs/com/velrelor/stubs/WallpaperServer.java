/*
 * Plain stand-in for the wallpaper web service that VelrelorService talks to (the real one can't be
 * had here): a small HTTP server on the loopback address, started by the tests and the start
 * command, which point the client at it with the system property "velrelor.service.url". It
 * serves the catalogue kept in stubs/catalogue.txt (see the head of that file for its format):
 * wallpaper and album categories with icons, wallpapers, albums with their wallpapers and add-ons.
 * Lists are paged with 1-based inclusive start/end, sorted (popular, recent, viewCount,
 * downloadCount, setWallpaperCount, rate, feelLucky, A-Z; add-ons by score), filtered by category
 * and by the content level (level 1 leaves out adult items) and searched by title. Reports and
 * tracking events are recorded in lists a test can read; tracking events also bump the counters
 * the sorts use. Images are small solid PNGs made on request; a wallpaper the catalogue marks
 * "missing" answers 404 for its full image.
 *
 * Requests (all answers are JSON objects {"total","start","end","items":[...]} unless noted):
 *   GET  /categories?scope=wallpaper|album&level=L
 *   GET  /wallpapers?options=O&category=C&start=S&end=E&level=L
 *   GET  /wallpapers/search?q=Q&sort=O&start=S&end=E&level=L
 *   GET  /albums?options=O&category=C&start=S&end=E&level=L
 *   GET  /albums/search?q=Q&sort=O&start=S&end=E&level=L
 *   GET  /albums/ID/wallpapers?level=L          (all of the album's visible wallpapers)
 *   GET  /addons?sort=score&start=S&end=E
 *   POST /report  wallpaperId=ID&type=1|2|3       (204)
 *   POST /track   event=NAME&id=ID                 (204)
 *   GET  /images/wallpaper/ID.png, /images/thumb/ID.png, /images/category/ID.png,
 *        /images/addon/PACKAGE.png                 (image/png)
 *   GET  /share/album/ID                           (text/html)
 */
package com.velrelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class WallpaperServer {
	/** System property naming another catalogue file; the default is stubs/catalogue.txt. */
	public static final String CATALOGUE_PROPERTY = "velrelor.catalogue";

	public static final int THUMBNAIL_WIDTH = 120;
	public static final int THUMBNAIL_HEIGHT = 80;
	public static final int WALLPAPER_WIDTH = 480;
	public static final int WALLPAPER_HEIGHT = 320;
	public static final int ICON_SIZE = 48;

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final String mBaseUrl;
	private final Catalogue mCatalogue;

	private final List<String> mReports = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, byte[]> mImages = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private long mLuckySeed = System.nanoTime();

	/**
	 * Starts a server over the default catalogue on a free port of the loopback address.
	 */
	public static WallpaperServer start() throws IOException {
		return start(findCatalogue());
	}

	public static WallpaperServer start(File catalogue) throws IOException {
		return new WallpaperServer(Catalogue.load(catalogue));
	}

	private WallpaperServer(Catalogue catalogue) throws IOException {
		mCatalogue = catalogue;
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				final Thread thread = new Thread(r, "WallpaperServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				WallpaperServer.this.handle(exchange);
			}
		});
		mServer.start();
		mBaseUrl = "http://" + loopback.getHostAddress() + ":" + mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Reports received, as "wallpaperId:type", oldest first. */
	public List<String> getReports() {
		synchronized (mReports) {
			return new ArrayList<String>(mReports);
		}
	}

	/** Tracking events received, as "event:id", oldest first. */
	public List<String> getEvents() {
		synchronized (mEvents) {
			return new ArrayList<String>(mEvents);
		}
	}

	/** Every request received, as "METHOD path?query", oldest first. */
	public List<String> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	private static File findCatalogue() {
		final String path = System.getProperty(CATALOGUE_PROPERTY);
		if (path != null && path.length() > 0) {
			return new File(path);
		}
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null) {
			final File file = new File(dir, "stubs/catalogue.txt");
			if (file.isFile()) {
				return file;
			}
			dir = dir.getParentFile();
		}
		throw new IllegalStateException("stubs/catalogue.txt not found above " + System.getProperty("user.dir"));
	}

	// ---------------------------------------------------------------------------------------
	// Dispatch

	private void handle(HttpExchange exchange) throws IOException {
		try {
			final String method = exchange.getRequestMethod();
			final String path = exchange.getRequestURI().getRawPath();
			final String rawQuery = exchange.getRequestURI().getRawQuery();
			mRequests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));

			final Map<String, String> params = parseForm(rawQuery);
			if ("POST".equals(method)) {
				params.putAll(parseForm(readBody(exchange)));
			}
			final String[] parts = path.split("/");
			// parts[0] is the empty string before the first slash.
			final String first = parts.length > 1 ? parts[1] : "";

			if ("POST".equals(method)) {
				if (parts.length == 2 && "report".equals(first)) {
					report(exchange, params);
				} else if (parts.length == 2 && "track".equals(first)) {
					track(exchange, params);
				} else {
					send(exchange, 404, "text/plain", "not found");
				}
				return;
			}
			if (!"GET".equals(method)) {
				send(exchange, 405, "text/plain", "method not allowed");
				return;
			}

			if (parts.length == 2 && "categories".equals(first)) {
				categories(exchange, params);
			} else if (parts.length == 2 && "wallpapers".equals(first)) {
				wallpapers(exchange, params, false);
			} else if (parts.length == 3 && "wallpapers".equals(first) && "search".equals(parts[2])) {
				wallpapers(exchange, params, true);
			} else if (parts.length == 2 && "albums".equals(first)) {
				albums(exchange, params, false);
			} else if (parts.length == 3 && "albums".equals(first) && "search".equals(parts[2])) {
				albums(exchange, params, true);
			} else if (parts.length == 4 && "albums".equals(first) && "wallpapers".equals(parts[3])) {
				albumWallpapers(exchange, parts[2], params);
			} else if (parts.length == 2 && "addons".equals(first)) {
				addOns(exchange, params);
			} else if (parts.length == 4 && "images".equals(first)) {
				image(exchange, parts[2], decode(parts[3]));
			} else if (parts.length == 4 && "share".equals(first) && "album".equals(parts[2])) {
				shareAlbum(exchange, parts[3]);
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} catch (BadRequest e) {
			send(exchange, 400, "text/plain", e.getMessage());
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Lists

	private void categories(HttpExchange exchange, Map<String, String> params) throws IOException {
		final String scope = params.containsKey("scope") ? params.get("scope") : "wallpaper";
		final boolean family = isFamily(params);
		final List<Category> source;
		if ("wallpaper".equals(scope)) {
			source = mCatalogue.wallpaperCategories;
		} else if ("album".equals(scope)) {
			source = mCatalogue.albumCategories;
		} else {
			throw new BadRequest("unknown scope " + scope);
		}
		final List<String> items = new ArrayList<String>();
		synchronized (mCatalogue) {
			final List<Category> list = new ArrayList<Category>();
			for (Category c : source) {
				if (!(family && c.adult)) {
					list.add(c);
				}
			}
			Collections.sort(list, new Comparator<Category>() {
				@Override
				public int compare(Category a, Category b) {
					return a.popularity != b.popularity ? Integer.compare(b.popularity, a.popularity)
							: Integer.compare(a.id, b.id);
				}
			});
			for (Category c : list) {
				items.add(new Json().put("id", c.id).put("name", c.name).put("popularity", c.popularity)
						.put("icon", mBaseUrl + "/images/category/" + c.id + ".png").toString());
			}
		}
		sendPage(exchange, items, 1, items.size());
	}

	private void wallpapers(HttpExchange exchange, Map<String, String> params, boolean search) throws IOException {
		final ListQuery query = new ListQuery(params, search, 60);
		final List<String> items = new ArrayList<String>();
		final int total;
		synchronized (mCatalogue) {
			final List<Wallpaper> list = query.select(mCatalogue.wallpapers);
			total = list.size();
			for (int i = query.start - 1; i < query.end && i < total; i++) {
				items.add(toJson(list.get(i)));
			}
		}
		sendPage(exchange, items, query.start, total);
	}

	private void albums(HttpExchange exchange, Map<String, String> params, boolean search) throws IOException {
		final ListQuery query = new ListQuery(params, search, 12);
		final List<String> items = new ArrayList<String>();
		final int total;
		synchronized (mCatalogue) {
			final List<Album> list = query.select(mCatalogue.albums);
			total = list.size();
			for (int i = query.start - 1; i < query.end && i < total; i++) {
				final Album a = list.get(i);
				final List<Wallpaper> visible = visibleWallpapers(a, query.family);
				items.add(new Json().put("id", a.id).put("title", a.title).put("category", a.category)
						.put("count", visible.size())
						.put("cover", mBaseUrl + "/images/thumb/" + visible.get(0).id + ".png")
						.put("date", a.date.toString()).put("views", a.views).put("downloads", a.downloads)
						.put("sets", a.sets).put("rating", a.rating).toString());
			}
		}
		sendPage(exchange, items, query.start, total);
	}

	/**
	 * A list request of wallpapers or albums: the page, the sort, and the filters (family level,
	 * category, or the search words).
	 */
	private final class ListQuery {
		final boolean family;
		final int start;
		final int end;
		final String order;
		final int category;
		final String[] words;

		ListQuery(Map<String, String> params, boolean search, int pageSize) {
			family = isFamily(params);
			start = intParam(params, "start", 1);
			end = intParam(params, "end", start + pageSize - 1);
			checkRange(start, end);
			order = normalizeSort(search ? params.get("sort") : params.get("options"));
			category = search ? 0 : intParam(params, "category", 0);
			words = search ? words(params.get("q")) : null;
			if (search && words.length == 0) {
				throw new BadRequest("empty search");
			}
		}

		/** The items of all that pass the filters (an album only with a wallpaper left), sorted. */
		<T extends Item> List<T> select(List<T> all) {
			final List<T> list = new ArrayList<T>();
			for (T item : all) {
				if (family && mCatalogue.isAdult(item)) continue;
				if (category != 0 && item.category != category) continue;
				if (words != null && !matches(item.title, words)) continue;
				if (item instanceof Album && visibleWallpapers((Album) item, family).isEmpty()) continue;
				list.add(item);
			}
			sortItems(list, order, start);
			return list;
		}
	}

	private void albumWallpapers(HttpExchange exchange, String idText, Map<String, String> params) throws IOException {
		final boolean family = isFamily(params);
		final List<String> items = new ArrayList<String>();
		synchronized (mCatalogue) {
			final Album album = mCatalogue.albumsById.get(parseId(idText));
			if (album == null || (family && mCatalogue.isAdult(album))) {
				send(exchange, 404, "text/plain", "no such album");
				return;
			}
			for (Wallpaper w : visibleWallpapers(album, family)) {
				items.add(toJson(w));
			}
		}
		sendPage(exchange, items, 1, items.size());
	}

	private void addOns(HttpExchange exchange, Map<String, String> params) throws IOException {
		final int start = intParam(params, "start", 1);
		final int end = intParam(params, "end", start + 9);
		checkRange(start, end);
		final String sort = params.containsKey("sort") ? params.get("sort") : "score";
		final List<AddOn> list = new ArrayList<AddOn>(mCatalogue.addOns);
		if ("score".equals(sort)) {
			Collections.sort(list, new Comparator<AddOn>() {
				@Override
				public int compare(AddOn a, AddOn b) {
					return a.score != b.score ? Float.compare(b.score, a.score) : a.title.compareTo(b.title);
				}
			});
		} else if (isAtoZ(sort)) {
			Collections.sort(list, new Comparator<AddOn>() {
				@Override
				public int compare(AddOn a, AddOn b) {
					return a.title.compareToIgnoreCase(b.title);
				}
			});
		} else {
			throw new BadRequest("unknown add-on sort " + sort);
		}
		final List<String> items = new ArrayList<String>();
		for (int i = start - 1; i < end && i < list.size(); i++) {
			final AddOn a = list.get(i);
			items.add(new Json().put("package", a.packageName).put("title", a.title)
					.put("description", a.description).put("score", a.score).put("version", a.versionCode)
					.put("icon", mBaseUrl + "/images/addon/" + a.packageName + ".png").toString());
		}
		sendPage(exchange, items, start, list.size());
	}

	private List<Wallpaper> visibleWallpapers(Album album, boolean family) {
		final List<Wallpaper> list = new ArrayList<Wallpaper>();
		for (Integer id : album.wallpaperIds) {
			final Wallpaper w = mCatalogue.wallpapersById.get(id);
			if (w != null && !(family && mCatalogue.isAdult(w))) {
				list.add(w);
			}
		}
		return list;
	}

	private String toJson(Wallpaper w) {
		return new Json().put("id", w.id).put("title", w.title).put("description", w.description)
				.put("category", w.category)
				.put("thumbnail", mBaseUrl + "/images/thumb/" + w.id + ".png")
				.put("image", mBaseUrl + "/images/wallpaper/" + w.id + ".png")
				.put("link", "http://www.flickr.com/photos/" + w.photographer + "/" + w.id + "/in/photostream/")
				.put("date", w.date.toString()).put("views", w.views).put("downloads", w.downloads)
				.put("sets", w.sets).put("rating", w.rating).put("adult", mCatalogue.isAdult(w)).toString();
	}

	// ---------------------------------------------------------------------------------------
	// Sorting

	private static final String[] SORTS = {
			"popular", "recent", "viewCount", "downloadCount", "setWallpaperCount", "rate", "feelLucky", "atoz"
	};

	/** Null or empty means popular; unknown names are a bad request. */
	private static String normalizeSort(String sort) {
		if (sort == null || sort.trim().length() == 0) {
			return "popular";
		}
		if (isAtoZ(sort)) {
			return "atoz";
		}
		for (String s : SORTS) {
			if (s.equalsIgnoreCase(sort.trim())) {
				return s;
			}
		}
		throw new BadRequest("unknown sort " + sort);
	}

	private static boolean isAtoZ(String sort) {
		final String s = sort.trim().toLowerCase(Locale.US);
		return "atoz".equals(s) || "a-z".equals(s) || "az".equals(s) || "name".equals(s) || "title".equals(s);
	}

	private <T extends Item> void sortItems(List<T> list, String order, int start) {
		if ("feelLucky".equals(order)) {
			// A new first page deals a new shuffle; later pages keep it, so paging stays consistent.
			if (start == 1) {
				mLuckySeed = System.nanoTime();
			}
			Collections.sort(list, new Comparator<T>() {
				@Override
				public int compare(T a, T b) {
					return Integer.compare(a.id, b.id);
				}
			});
			Collections.shuffle(list, new Random(mLuckySeed));
			return;
		}
		final Comparator<Item> key;
		if ("recent".equals(order)) {
			key = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return b.date.compareTo(a.date);
				}
			};
		} else if ("viewCount".equals(order)) {
			key = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return Integer.compare(b.views, a.views);
				}
			};
		} else if ("downloadCount".equals(order)) {
			key = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return Integer.compare(b.downloads, a.downloads);
				}
			};
		} else if ("setWallpaperCount".equals(order)) {
			key = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return Integer.compare(b.sets, a.sets);
				}
			};
		} else if ("rate".equals(order)) {
			key = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return Float.compare(b.rating, a.rating);
				}
			};
		} else if ("atoz".equals(order)) {
			key = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return a.title.compareToIgnoreCase(b.title);
				}
			};
		} else {
			key = new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return Integer.compare(b.popularity(), a.popularity());
				}
			};
		}
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				final int c = key.compare(a, b);
				return c != 0 ? c : Integer.compare(a.id, b.id);
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// Reports and tracking

	private void report(HttpExchange exchange, Map<String, String> params) throws IOException {
		final int id = intParam(params, "wallpaperId", -1);
		final int type = intParam(params, "type", -1);
		if (type < 1 || type > 3) {
			throw new BadRequest("report type must be 1, 2 or 3");
		}
		synchronized (mCatalogue) {
			if (!mCatalogue.wallpapersById.containsKey(id)) {
				send(exchange, 404, "text/plain", "no such wallpaper");
				return;
			}
		}
		mReports.add(id + ":" + type);
		send(exchange, 204, null, null);
	}

	private void track(HttpExchange exchange, Map<String, String> params) throws IOException {
		final String event = params.get("event");
		final int id = intParam(params, "id", -1);
		boolean known = false;
		synchronized (mCatalogue) {
			if ("downloadWallpaper".equals(event) || "setAsWallpaper".equals(event)) {
				final Wallpaper w = mCatalogue.wallpapersById.get(id);
				if (w != null) {
					if ("downloadWallpaper".equals(event)) w.downloads++;
					else w.sets++;
					known = true;
				}
			} else if ("downloadAlbum".equals(event) || "setAsAlbum".equals(event)) {
				final Album a = mCatalogue.albumsById.get(id);
				if (a != null) {
					if ("downloadAlbum".equals(event)) a.downloads++;
					else a.sets++;
					known = true;
				}
			} else if ("clickWallpaperCategory".equals(event)) {
				final Category c = mCatalogue.categoriesById.get(id);
				if (c != null) {
					c.popularity++;
					known = true;
				}
			} else {
				throw new BadRequest("unknown event " + event);
			}
		}
		if (!known) {
			send(exchange, 404, "text/plain", "no such item");
			return;
		}
		mEvents.add(event + ":" + id);
		send(exchange, 204, null, null);
	}

	// ---------------------------------------------------------------------------------------
	// Images and pages

	private void image(HttpExchange exchange, String kind, String file) throws IOException {
		if (!file.endsWith(".png")) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		final String name = file.substring(0, file.length() - 4);
		int rgb;
		int width = ICON_SIZE;
		int height = ICON_SIZE;
		synchronized (mCatalogue) {
			if ("wallpaper".equals(kind) || "thumb".equals(kind)) {
				final Wallpaper w = mCatalogue.wallpapersById.get(parseId(name));
				if (w == null || ("wallpaper".equals(kind) && w.missing)) {
					send(exchange, 404, "text/plain", "no such image");
					return;
				}
				rgb = w.colour;
				final boolean thumb = "thumb".equals(kind);
				width = thumb ? THUMBNAIL_WIDTH : WALLPAPER_WIDTH;
				height = thumb ? THUMBNAIL_HEIGHT : WALLPAPER_HEIGHT;
			} else if ("category".equals(kind)) {
				final Category c = mCatalogue.categoriesById.get(parseId(name));
				if (c == null) {
					send(exchange, 404, "text/plain", "no such icon");
					return;
				}
				rgb = c.colour;
			} else if ("addon".equals(kind)) {
				final AddOn a = mCatalogue.addOnsByPackage.get(name);
				if (a == null) {
					send(exchange, 404, "text/plain", "no such icon");
					return;
				}
				rgb = a.colour;
			} else {
				send(exchange, 404, "text/plain", "not found");
				return;
			}
		}
		final String key = width + "x" + height + "#" + rgb;
		byte[] png = mImages.get(key);
		if (png == null) {
			png = Png.solid(width, height, rgb);
			mImages.put(key, png);
		}
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(png);
		out.close();
	}

	private void shareAlbum(HttpExchange exchange, String idText) throws IOException {
		final StringBuilder html = new StringBuilder();
		synchronized (mCatalogue) {
			final Album album = mCatalogue.albumsById.get(parseId(idText));
			if (album == null) {
				send(exchange, 404, "text/plain", "no such album");
				return;
			}
			html.append("<html><head><title>").append(escapeHtml(album.title)).append("</title></head><body><h1>")
					.append(escapeHtml(album.title)).append("</h1>\n");
			for (Wallpaper w : visibleWallpapers(album, false)) {
				html.append("<p><img src=\"").append(mBaseUrl).append("/images/thumb/").append(w.id)
						.append(".png\" alt=\"").append(escapeHtml(w.title)).append("\"/> ")
						.append(escapeHtml(w.title)).append("</p>\n");
			}
			html.append("</body></html>\n");
		}
		send(exchange, 200, "text/html; charset=utf-8", html.toString());
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------------------------------
	// HTTP helpers

	private static final class BadRequest extends RuntimeException {
		private static final long serialVersionUID = 1L;

		BadRequest(String message) {
			super(message);
		}
	}

	private static boolean isFamily(Map<String, String> params) {
		return intParam(params, "level", 0) == 1;
	}

	private static void checkRange(int start, int end) {
		if (start < 1 || end < start) {
			throw new BadRequest("bad range " + start + ".." + end);
		}
	}

	private static int intParam(Map<String, String> params, String name, int fallback) {
		final String value = params.get(name);
		if (value == null || value.length() == 0) {
			return fallback;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new BadRequest("bad " + name + ": " + value);
		}
	}

	private static int parseId(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	private static String[] words(String q) {
		if (q == null || q.trim().length() == 0) {
			return new String[0];
		}
		return q.trim().toLowerCase(Locale.US).split("\\s+");
	}

	private static boolean matches(String title, String[] words) {
		final String t = title.toLowerCase(Locale.US);
		for (String w : words) {
			if (!t.contains(w)) {
				return false;
			}
		}
		return true;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String form) {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		if (form == null || form.length() == 0) {
			return map;
		}
		for (String pair : form.split("&")) {
			if (pair.length() == 0) continue;
			final int eq = pair.indexOf('=');
			if (eq < 0) {
				map.put(decode(pair), "");
			} else {
				map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		final InputStream in = exchange.getRequestBody();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private void sendPage(HttpExchange exchange, List<String> items, int start, int total) throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append("{\"total\":").append(total).append(",\"start\":").append(start).append(",\"end\":")
				.append(start + items.size() - 1).append(",\"items\":[");
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append(items.get(i));
		}
		sb.append("]}");
		send(exchange, 200, "application/json; charset=utf-8", sb.toString());
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** A tiny JSON object writer: keys in insertion order, strings escaped. */
	private static final class Json {
		private final StringBuilder mBuilder = new StringBuilder("{");

		Json put(String key, Object value) {
			if (mBuilder.length() > 1) mBuilder.append(',');
			quote(key);
			mBuilder.append(':');
			if (value instanceof String) {
				quote((String) value);
			} else {
				mBuilder.append(String.valueOf(value));
			}
			return this;
		}

		private void quote(String s) {
			mBuilder.append('"');
			for (int i = 0; i < s.length(); i++) {
				final char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					mBuilder.append('\\').append(c);
				} else if (c < 0x20) {
					mBuilder.append(String.format("\\u%04x", (int) c));
				} else {
					mBuilder.append(c);
				}
			}
			mBuilder.append('"');
		}

		@Override
		public String toString() {
			return mBuilder.toString() + "}";
		}
	}

	/** Solid-colour RGB PNGs: signature, IHDR, one zlib IDAT, IEND, each chunk with its CRC. */
	static final class Png {
		static byte[] solid(int width, int height, int rgb) {
			try {
				final byte[] row = new byte[1 + width * 3];
				for (int x = 0; x < width; x++) {
					row[1 + x * 3] = (byte) (rgb >> 16);
					row[2 + x * 3] = (byte) (rgb >> 8);
					row[3 + x * 3] = (byte) rgb;
				}
				final ByteArrayOutputStream raw = new ByteArrayOutputStream();
				for (int y = 0; y < height; y++) {
					raw.write(row);
				}
				final Deflater deflater = new Deflater();
				deflater.setInput(raw.toByteArray());
				deflater.finish();
				final ByteArrayOutputStream idat = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				while (!deflater.finished()) {
					idat.write(buffer, 0, deflater.deflate(buffer));
				}
				deflater.end();

				final ByteArrayOutputStream png = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(png);
				out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
				final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
				final DataOutputStream h = new DataOutputStream(ihdr);
				h.writeInt(width);
				h.writeInt(height);
				h.writeByte(8); // bit depth
				h.writeByte(2); // colour type: RGB
				h.writeByte(0); // compression
				h.writeByte(0); // filter
				h.writeByte(0); // interlace
				chunk(out, "IHDR", ihdr.toByteArray());
				chunk(out, "IDAT", idat.toByteArray());
				chunk(out, "IEND", new byte[0]);
				out.flush();
				return png.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
			final byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
			out.writeInt(data.length);
			out.write(typeBytes);
			out.write(data);
			final CRC32 crc = new CRC32();
			crc.update(typeBytes);
			crc.update(data);
			out.writeInt((int) crc.getValue());
		}
	}

	// ---------------------------------------------------------------------------------------
	// Catalogue

	private abstract static class Item {
		int id;
		String title;
		int category;
		LocalDate date;
		int views;
		int downloads;
		int sets;
		float rating;
		boolean adult;

		int popularity() {
			return views + 3 * downloads + 5 * sets;
		}
	}

	private static final class Wallpaper extends Item {
		int colour;
		String photographer;
		String description;
		boolean missing;
	}

	private static final class Album extends Item {
		final List<Integer> wallpaperIds = new ArrayList<Integer>();
	}

	private static final class Category {
		int id;
		String name;
		int popularity;
		int colour;
		boolean adult;
	}

	private static final class AddOn {
		String packageName;
		String title;
		String description;
		float score;
		int versionCode;
		int colour;
	}

	private static final class Catalogue {
		final List<Category> wallpaperCategories = new ArrayList<Category>();
		final List<Category> albumCategories = new ArrayList<Category>();
		final Map<Integer, Category> categoriesById = new HashMap<Integer, Category>();
		final List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();
		final Map<Integer, Wallpaper> wallpapersById = new HashMap<Integer, Wallpaper>();
		final List<Album> albums = new ArrayList<Album>();
		final Map<Integer, Album> albumsById = new HashMap<Integer, Album>();
		final List<AddOn> addOns = new ArrayList<AddOn>();
		final Map<String, AddOn> addOnsByPackage = new HashMap<String, AddOn>();

		boolean isAdult(Item item) {
			if (item.adult) return true;
			final Category c = categoriesById.get(item.category);
			return c != null && c.adult;
		}

		static Catalogue load(File file) throws IOException {
			final Catalogue catalogue = new Catalogue();
			final List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			for (int n = 0; n < lines.size(); n++) {
				final String line = lines.get(n).trim();
				if (line.length() == 0 || line.startsWith("#")) continue;
				try {
					catalogue.parse(line.split("\\|", -1));
				} catch (RuntimeException e) {
					throw new IOException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
				}
			}
			return catalogue;
		}

		private void parse(String[] f) {
			final String kind = f[0];
			if ("wcat".equals(kind) || "acat".equals(kind)) {
				need(f, 6);
				final Category c = new Category();
				c.id = Integer.parseInt(f[1]);
				c.name = f[2];
				c.popularity = Integer.parseInt(f[3]);
				c.colour = Integer.parseInt(f[4], 16);
				c.adult = hasFlag(f[5], "adult");
				("wcat".equals(kind) ? wallpaperCategories : albumCategories).add(c);
				unique(categoriesById.put(c.id, c), "category " + c.id);
			} else if ("wp".equals(kind)) {
				need(f, 13);
				final Wallpaper w = new Wallpaper();
				w.id = Integer.parseInt(f[1]);
				w.category = Integer.parseInt(f[2]);
				w.date = LocalDate.parse(f[3]);
				w.views = Integer.parseInt(f[4]);
				w.downloads = Integer.parseInt(f[5]);
				w.sets = Integer.parseInt(f[6]);
				w.rating = Float.parseFloat(f[7]);
				w.colour = Integer.parseInt(f[8], 16);
				w.photographer = f[9];
				w.title = f[10];
				w.description = f[11];
				w.adult = hasFlag(f[12], "adult");
				w.missing = hasFlag(f[12], "missing");
				addWallpaper(w);
			} else if ("wpgen".equals(kind)) {
				need(f, 10);
				final int first = Integer.parseInt(f[1]);
				final int count = Integer.parseInt(f[2]);
				final int category = Integer.parseInt(f[3]);
				final LocalDate date = LocalDate.parse(f[4]);
				final int colour = Integer.parseInt(f[5], 16);
				for (int i = 0; i < count; i++) {
					final Wallpaper w = new Wallpaper();
					final int id = first + i;
					w.id = id;
					w.category = category;
					w.date = date.minusDays(i);
					w.views = 100 + (int) ((id * 7919L) % 3000);
					w.downloads = 10 + (int) ((id * 104729L) % 400);
					w.sets = 5 + (int) ((id * 1299709L) % 150);
					w.rating = 2.5f + ((id * 31) % 25) / 10f;
					w.colour = shade(colour, id);
					w.photographer = f[6];
					w.title = f[7] + " " + (i + 1);
					w.description = f[8];
					w.adult = hasFlag(f[9], "adult");
					w.missing = hasFlag(f[9], "missing");
					addWallpaper(w);
				}
			} else if ("album".equals(kind)) {
				need(f, 11);
				final Album a = new Album();
				a.id = Integer.parseInt(f[1]);
				a.category = Integer.parseInt(f[2]);
				a.date = LocalDate.parse(f[3]);
				a.views = Integer.parseInt(f[4]);
				a.downloads = Integer.parseInt(f[5]);
				a.sets = Integer.parseInt(f[6]);
				a.rating = Float.parseFloat(f[7]);
				a.title = f[8];
				for (String part : f[9].split(",")) {
					final String p = part.trim();
					final int dash = p.indexOf('-');
					if (dash > 0) {
						final int from = Integer.parseInt(p.substring(0, dash));
						final int to = Integer.parseInt(p.substring(dash + 1));
						for (int id = from; id <= to; id++) {
							a.wallpaperIds.add(id);
						}
					} else if (p.length() > 0) {
						a.wallpaperIds.add(Integer.parseInt(p));
					}
				}
				a.adult = hasFlag(f[10], "adult");
				addAlbum(a);
			} else if ("albumgen".equals(kind)) {
				need(f, 8);
				final int first = Integer.parseInt(f[1]);
				final int count = Integer.parseInt(f[2]);
				final int category = Integer.parseInt(f[3]);
				final LocalDate date = LocalDate.parse(f[4]);
				final int firstWallpaper = Integer.parseInt(f[6]);
				final int each = Integer.parseInt(f[7]);
				for (int i = 0; i < count; i++) {
					final Album a = new Album();
					final int id = first + i;
					a.id = id;
					a.category = category;
					a.date = date.minusDays(i);
					a.views = 200 + (int) ((id * 7919L) % 2000);
					a.downloads = 20 + (int) ((id * 104729L) % 300);
					a.sets = 10 + (int) ((id * 1299709L) % 100);
					a.rating = 2.5f + ((id * 31) % 25) / 10f;
					a.title = f[5] + " " + (i + 1);
					for (int k = 0; k < each; k++) {
						a.wallpaperIds.add(firstWallpaper + i * each + k);
					}
					addAlbum(a);
				}
			} else if ("addon".equals(kind)) {
				need(f, 7);
				final AddOn a = new AddOn();
				a.packageName = f[1];
				a.title = f[2];
				a.score = Float.parseFloat(f[3]);
				a.versionCode = Integer.parseInt(f[4]);
				a.colour = Integer.parseInt(f[5], 16);
				a.description = f[6];
				addOns.add(a);
				if (addOnsByPackage.put(a.packageName, a) != null) {
					throw new IllegalArgumentException("add-on " + a.packageName + " listed twice");
				}
			} else {
				throw new IllegalArgumentException("unknown record " + kind);
			}
		}

		private void addWallpaper(Wallpaper w) {
			wallpapers.add(w);
			unique(wallpapersById.put(w.id, w), "wallpaper " + w.id);
		}

		private void addAlbum(Album a) {
			albums.add(a);
			unique(albumsById.put(a.id, a), "album " + a.id);
		}

		private static void unique(Object previous, String what) {
			if (previous != null) {
				throw new IllegalArgumentException(what + " listed twice");
			}
		}

		private static void need(String[] f, int count) {
			if (f.length != count) {
				throw new IllegalArgumentException(f[0] + " needs " + count + " fields, has " + f.length);
			}
		}

		private static boolean hasFlag(String flags, String flag) {
			for (String s : flags.split(",")) {
				if (flag.equals(s.trim())) return true;
			}
			return false;
		}

		/** A lighter or darker shade of the colour, worked out from the id. */
		private static int shade(int rgb, int id) {
			final int step = (int) ((id * 53L) % 9) - 4; // -4..4
			int out = 0;
			for (int shift = 16; shift >= 0; shift -= 8) {
				int c = ((rgb >> shift) & 0xff) + step * 18;
				c = Math.max(0, Math.min(255, c));
				out |= c << shift;
			}
			return out;
		}
	}
}
