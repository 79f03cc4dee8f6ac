package com.service.promotion;

/** Captures exported constants from the manifest. */
final public class Manifest {
  /**
   * The lowercase class name keeps references in the form Manifest.permission.NAME, as with
   * android.Manifest.permission. STANDARD uses a different prefix from the other five, and that
   * must be kept.
   */
  public static final class permission {
    /** The permission PLUG_IN_APPLICATION */
    public static final String PLUG_IN_APPLICATION = "com.velrelor.plugin.PLUG_IN_APPLICATION";
    /** The permission PLUG_IN_DATA_SOURCE */
    public static final String PLUG_IN_DATA_SOURCE = "com.velrelor.plugin.PLUG_IN_DATA_SOURCE";
    /** The permission PLUG_IN_EXTENSION */
    public static final String PLUG_IN_EXTENSION = "com.velrelor.plugin.PLUG_IN_EXTENSION";
    /** The permission PLUG_IN_LICENSE */
    public static final String PLUG_IN_LICENSE = "com.velrelor.plugin.PLUG_IN_LICENSE";
    /** The permission PLUG_IN_WALLPAPER_SET */
    public static final String PLUG_IN_WALLPAPER_SET = "com.velrelor.plugin.PLUG_IN_WALLPAPER_SET";
    /** The permission STANDARD */
    public static final String STANDARD = "com.velrelor.wallpapers.STANDARD";
  }
}
