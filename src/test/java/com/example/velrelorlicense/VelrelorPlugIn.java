/*
 * Test fixture: the factory class of a licence package "com.example.velrelorlicense" that the
 * plug-in tests install into Robolectric's package manager (signed like the app or not). It names
 * the app's own licence class, as a licence package of the app's maker would.
 */
package com.example.velrelorlicense;

public final class VelrelorPlugIn {
	/**
	 * A plain string, resolved only at run time, so renaming the app's licence class means
	 * changing this string too.
	 */
	public static final String PLUG_IN_CLASS_NAME = "com.velrelor.wallpapers.hd.VelrelorLicense";
}
