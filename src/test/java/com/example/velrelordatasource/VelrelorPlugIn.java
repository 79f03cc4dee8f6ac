/*
 * Test fixture: the factory class of a data-source plug-in package "com.example.velrelordatasource"
 * that the home screen test installs into Robolectric's package manager.
 */
package com.example.velrelordatasource;

public final class VelrelorPlugIn {
	/**
	 * Must match the full name of ExampleDataSourcePlugIn in this package, since a string is not
	 * checked when compiling.
	 */
	public static final String PLUG_IN_CLASS_NAME = "com.example.velrelordatasource.ExampleDataSourcePlugIn";
}
