/*
 * Supplies every PlugIn member from the wrapped package Context. Name, description and icon come
 * from its ApplicationInfo; version name and code come from a PackageManager lookup of its own
 * package. Settings, the large icon and the setUp and cleanUp hooks default to nothing, so a
 * subclass overrides only what it actually has.
 */
package com.velrelor.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Base class of the plug-ins. A plug-in is a Context over its own package
 * (the Context given to the constructor comes from createPackageContext), so
 * getPackageName() and getResources() are the plug-in package's. Every
 * member of {@link PlugIn} has a default here, read from the package.
 */
public abstract class AbstractPlugIn extends ContextWrapper implements PlugIn {
	
	protected AbstractPlugIn(Context context) {
		super(context);
	}
	
	/**
	 * @return String The label of the plug-in's package.
	 */
	public String getPlugInName() {
		final CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
		// Falls back to the package name when no label is loaded.
		return label != null ? label.toString() : getPackageName();
	}
	
	/**
	 * @return String The description of the plug-in's package, or null when
	 * it has none (callers then show the version).
	 */
	public String getPlugInDescription() {
		final CharSequence description = getApplicationInfo().loadDescription(getPackageManager());
		return description != null ? description.toString() : null;
	}
	
	/**
	 * @return String The version name of the plug-in's package.
	 */
	public String getPlugInVersion() {
		final PackageInfo packageInfo = getPlugInPackageInfo();
		// A failed lookup gives null here and 0 from getPlugInVersionCode, so callers see an
		// unknown version rather than an exception.
		return packageInfo != null ? packageInfo.versionName : null;
	}
	
	/**
	 * @return int The version code of the plug-in's package, 0 if unknown.
	 */
	public int getPlugInVersionCode() {
		final PackageInfo packageInfo = getPlugInPackageInfo();
		return packageInfo != null ? packageInfo.versionCode : 0;
	}
	
	/**
	 * @return Intent null: no settings by default.
	 */
	public Intent getPreferencesIntent() {
		return null;
	}
	
	/**
	 * @return Drawable The icon of the plug-in's package.
	 */
	public Drawable getPlugInIcon() {
		return getApplicationInfo().loadIcon(getPackageManager());
	}
	
	/**
	 * @return Drawable null: the proxy scales the icon up instead.
	 */
	public Drawable getPlugInLargeIcon() {
		return null;
	}
	
	public void setUp(Context context) {
	}
	
	public void cleanUp(Context context) {
	}
	
	/**
	 * A package the PackageManager cannot find gives null instead of an exception; both version
	 * getters rely on this.
	 */
	private PackageInfo getPlugInPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
