/*
 * Plain stand-in for a third party's application plug-in (package "com.example.velrelorplugin",
 * not part of the app). Name, version and icon come from its package; starting it opens the
 * package's launcher activity, and its settings are the system's details page of the package.
 */
package com.example.velrelorplugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velrelor.plugin.AbstractApplicationPlugIn;

public class ExampleApplicationPlugIn extends AbstractApplicationPlugIn {

	public ExampleApplicationPlugIn(Context context) {
		super(context);
	}

	@Override
	public void startApplication() {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public Intent getPreferencesIntent() {
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", getPackageName(), null));
	}
}
