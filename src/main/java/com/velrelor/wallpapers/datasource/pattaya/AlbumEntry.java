/*
 * Maps the fixed negative ids of the special albums to their names and back. Two static HashMaps
 * hold the same eight pairs in opposite directions; the static initializer fills both, and each
 * getter refills its map if it is null.
 */
package com.velrelor.wallpapers.datasource.pattaya;

import java.util.HashMap;

public final class AlbumEntry {

    public static final long FEEL_LUCKY_ALBUM_ID = -106;
    public static final String FEEL_LUCKY_ALBUM_NAME = "feelLucky";
    public static final long MOST_DOWNLOADED_ALBUM_ID = -103;
    public static final String MOST_DOWNLOADED_ALBUM_NAME = "downloadCount";
    public static final long MOST_RATED_ALBUM_ID = -105;
    public static final String MOST_RATED_ALBUM_NAME = "rate";
    public static final long MOST_SET_ALBUM_ID = -104;
    public static final String MOST_SET_ALBUM_NAME = "setWallpaperCount";
    public static final long MOST_VIEWED_ALBUM_ID = -102;
    public static final String MOST_VIEWED_ALBUM_NAME = "viewCount";
    public static final long POPULAR_ALBUM_ID = -100;
    public static final String POPULAR_ALBUM_NAME = "popular";
    public static final long RECENT_ALBUM_ID = -101;
    public static final String RECENT_ALBUM_NAME = "recent";
    /**
     * The search album uses -200, apart from the -100 to -106 range of the other special albums.
     */
    public static final long SEARCH_ALBUM_ID = -200;
    public static final String SEARCH_ALBUM_NAME = "search";

    /**
     * The two maps must stay in step: an album added to one init method needs the mirrored entry
     * in the other.
     */
    private static HashMap<Long, String> SPECIAL_ALBUM_ID_NAME_MAP;
    private static HashMap<String, Long> SPECIAL_ALBUM_NAME_ID_MAP;

    static {
        initNameIdMap();
        initIdNameMap();
    }

    private static void initNameIdMap() {
        // Capacity 10 holds the eight entries.
        SPECIAL_ALBUM_NAME_ID_MAP = new HashMap<String, Long>(10);
        SPECIAL_ALBUM_NAME_ID_MAP.put(POPULAR_ALBUM_NAME, POPULAR_ALBUM_ID);
        SPECIAL_ALBUM_NAME_ID_MAP.put(RECENT_ALBUM_NAME, RECENT_ALBUM_ID);
        SPECIAL_ALBUM_NAME_ID_MAP.put(MOST_VIEWED_ALBUM_NAME, MOST_VIEWED_ALBUM_ID);
        SPECIAL_ALBUM_NAME_ID_MAP.put(MOST_DOWNLOADED_ALBUM_NAME, MOST_DOWNLOADED_ALBUM_ID);
        SPECIAL_ALBUM_NAME_ID_MAP.put(MOST_SET_ALBUM_NAME, MOST_SET_ALBUM_ID);
        SPECIAL_ALBUM_NAME_ID_MAP.put(MOST_RATED_ALBUM_NAME, MOST_RATED_ALBUM_ID);
        SPECIAL_ALBUM_NAME_ID_MAP.put(FEEL_LUCKY_ALBUM_NAME, FEEL_LUCKY_ALBUM_ID);
        SPECIAL_ALBUM_NAME_ID_MAP.put(SEARCH_ALBUM_NAME, SEARCH_ALBUM_ID);
    }

    private static void initIdNameMap() {
        SPECIAL_ALBUM_ID_NAME_MAP = new HashMap<Long, String>(10);
        SPECIAL_ALBUM_ID_NAME_MAP.put(POPULAR_ALBUM_ID, POPULAR_ALBUM_NAME);
        SPECIAL_ALBUM_ID_NAME_MAP.put(RECENT_ALBUM_ID, RECENT_ALBUM_NAME);
        SPECIAL_ALBUM_ID_NAME_MAP.put(MOST_VIEWED_ALBUM_ID, MOST_VIEWED_ALBUM_NAME);
        SPECIAL_ALBUM_ID_NAME_MAP.put(MOST_DOWNLOADED_ALBUM_ID, MOST_DOWNLOADED_ALBUM_NAME);
        SPECIAL_ALBUM_ID_NAME_MAP.put(MOST_SET_ALBUM_ID, MOST_SET_ALBUM_NAME);
        SPECIAL_ALBUM_ID_NAME_MAP.put(MOST_RATED_ALBUM_ID, MOST_RATED_ALBUM_NAME);
        SPECIAL_ALBUM_ID_NAME_MAP.put(FEEL_LUCKY_ALBUM_ID, FEEL_LUCKY_ALBUM_NAME);
        SPECIAL_ALBUM_ID_NAME_MAP.put(SEARCH_ALBUM_ID, SEARCH_ALBUM_NAME);
    }

    /**
     * Ids that are not special albums, e.g. -107, return null.
     */
    public static final String getSpecialAlbumName(final long id) {
        if (SPECIAL_ALBUM_ID_NAME_MAP == null) {
            initIdNameMap();
        }
        return SPECIAL_ALBUM_ID_NAME_MAP.get(id);
    }

    /**
     * An unknown name makes get return null, and unboxing that null to long throws
     * NullPointerException, so callers must pass one of the eight names.
     */
    public static final long getSpecialAlbumId(final String name) {
        if (SPECIAL_ALBUM_NAME_ID_MAP == null) {
            initNameIdMap();
        }
        return SPECIAL_ALBUM_NAME_ID_MAP.get(name);
    }
}
