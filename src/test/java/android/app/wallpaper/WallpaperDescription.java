package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class even on SDK 35; an empty class lets
 * the wallpaper be set under test.
 */
public final class WallpaperDescription {
}
