/*
 * Reads this package's version name from the package manager and formats it into the about
 * layout's version text.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the program's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// the own package is always there.
		}
		final TextView versionView = (TextView) findViewById(R.id.txtVersion);
		// If the lookup failed, version stays null and is passed to the format as it is.
		versionView.setText(getString(R.string.version_format, version));
	}
}
