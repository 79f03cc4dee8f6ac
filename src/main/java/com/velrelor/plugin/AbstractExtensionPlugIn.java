/*
 * Marks a plug-in as an extension and adds nothing to AbstractPlugIn beyond that type.
 */
package com.velrelor.plugin;

import android.content.Context;

/**
 * Base class of the extension plug-ins (type
 * {@link PlugInManager#PLUG_IN_EXTENSION}). A concrete plug-in needs a public
 * (Context) constructor.
 */
public abstract class AbstractExtensionPlugIn extends AbstractPlugIn {
	
	protected AbstractExtensionPlugIn(Context context) {
		super(context);
	}
}
