/*
 * Plain stand-in for a third party's plug-in package "com.example.velrelorplugin" (not part of
 * the app): the factory class PlugInManager looks up as "<package>.VelrelorPlugIn" in a package
 * that requests the permission com.velrelor.plugin.PLUG_IN_APPLICATION. It is compiled with the
 * app; a test or the start command installs a package of this name into the package manager.
 */
package com.example.velrelorplugin;

public final class VelrelorPlugIn {
	public static final String PLUG_IN_CLASS_NAME = "com.example.velrelorplugin.ExampleApplicationPlugIn";
}
