/*
 * Registers one dynamic receiver per application context for package add, replace and remove
 * broadcasts. Each broadcast becomes a PlugInManager call, keyed by the package name taken from
 * the intent's data URI.
 */
package com.velrelor.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the package broadcasts on to the PlugInManager. An update sends
 * REMOVED, ADDED and REPLACED, all with EXTRA_REPLACING: the plug-in is
 * registered again on REPLACED only.
 */
public class PlugInPackageReceiver extends BroadcastReceiver {
	
	private static Context sRegisteredContext;
	
	/**
	 * Registers a receiver with the application context, once per application.
	 * Since Android 8 a receiver declared in the manifest gets no package
	 * broadcasts of other packages, so PlugInManager.init calls this.
	 */
	static synchronized void register(Context context) {
		final Context appContext = context.getApplicationContext() != null ? 
				context.getApplicationContext() : context;
		// Repeated calls with the same application context do nothing, so the receiver is not
		// registered twice. A different context registers another receiver.
		if(sRegisteredContext != appContext) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addDataScheme("package");
			appContext.registerReceiver(new PlugInPackageReceiver(), filter);
			sRegisteredContext = appContext;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A "package:" URI carries the package name as its scheme-specific part:
		// "package:com.example.x" gives "com.example.x".
		final String packageName = intent.getData() != null ? 
				intent.getData().getSchemeSpecificPart() : null;
		final String action = intent.getAction();
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if(packageName == null) {
			return;
		}
		// Removals are always passed on, with the replacing flag telling the manager whether an
		// update is under way.
		if(Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			PlugInManager.handlePackageRemove(packageName, replacing);
		} else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)
				|| (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing)) {
			// A plain install arrives as ADDED without EXTRA_REPLACING. During an update the ADDED
			// is skipped and REPLACED alone reaches this call.
			PlugInManager.handlePackageInstalled(context, packageName, replacing);
		}
	}
}
