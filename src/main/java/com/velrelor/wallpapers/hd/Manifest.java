/*
 * Permission name strings kept as constants, nested in a permission class in the style of
 * Android's generated Manifest, so code can refer to each permission by field name instead of by a
 * repeated literal.
 */
package com.velrelor.wallpapers.hd;

/**
 * Manifest constants for the application.
 */
public final class Manifest {
	// =======================================================================
	// Permissions
	// =======================================================================
	public static final class permission {
		public static final String STANDARD = "com.velrelor.wallpapers.STANDARD"; //$NON-NLS-1$
		
		/**
		 * The plug-in permissions share one dotted prefix, which differs from the one STANDARD
		 * uses.
		 */
		public static final String PLUG_IN_APPLICATION = "com.velrelor.plugin.PLUG_IN_APPLICATION"; //$NON-NLS-1$

		public static final String PLUG_IN_DATA_SOURCE = "com.velrelor.plugin.PLUG_IN_DATA_SOURCE"; //$NON-NLS-1$

		public static final String PLUG_IN_EXTENSION = "com.velrelor.plugin.PLUG_IN_EXTENSION"; //$NON-NLS-1$
		
		public static final String PLUG_IN_LICENSE = "com.velrelor.plugin.PLUG_IN_LICENSE"; //$NON-NLS-1$
		
		public static final String PLUG_IN_WALLPAPER_SET = "com.velrelor.plugin.PLUG_IN_WALLPAPER_SET"; //$NON-NLS-1$
	}
}
