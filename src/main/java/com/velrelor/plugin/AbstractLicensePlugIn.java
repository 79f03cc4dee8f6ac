/*
 * Base for license plug-ins: a subclass names the feature key it unlocks and opens its own
 * explanation screen. All descriptive members keep AbstractPlugIn's defaults.
 */
package com.velrelor.plugin;

import android.content.Context;

/**
 * Base class of the license plug-ins (type {@link PlugInManager#PLUG_IN_LICENSE}).
 * PlugInManager only accepts one from a package signed like the application.
 */
public abstract class AbstractLicensePlugIn extends AbstractPlugIn {
	
	protected AbstractLicensePlugIn(Context context) {
		super(context);
	}
	
	/**
	 * Opens the Activity that tells about the license.
	 */
	public abstract void openLicenseActivity();
	
	/**
	 * @return String The key of the feature the license unlocks, e.g. "disable_ads".
	 */
	public abstract String getLicenseKey();
}
