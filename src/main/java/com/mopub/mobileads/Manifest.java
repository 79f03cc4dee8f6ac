package com.mopub.mobileads;

/** Captures exported constants from the manifest. */
final public class Manifest {
  /**
   * Each value must match a permission name declared in the app manifest character for character.
   * Android compares permission names as exact strings, so an edited value here no longer matches.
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
