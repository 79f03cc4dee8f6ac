/*
 * Base for plug-ins whose one task is starting their own application. Everything else keeps
 * AbstractPlugIn's package-based defaults.
 */
package com.velrelor.plugin;

import android.content.Context;

/**
 * Base class of the application plug-ins (type
 * {@link PlugInManager#PLUG_IN_APPLICATION}), started from the home screen.
 * A concrete plug-in needs a public (Context) constructor.
 */
public abstract class AbstractApplicationPlugIn extends AbstractPlugIn {
	
	protected AbstractApplicationPlugIn(Context context) {
		super(context);
	}
	
	/**
	 * Starts the plug-in's application.
	 */
	public abstract void startApplication();
}
