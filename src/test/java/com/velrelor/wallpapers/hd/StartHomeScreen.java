/*
 * Runs the home screen as a Robolectric test: it installs an example plug-in package, builds
 * HomeActivity, prints each page's shortcut names and the drawer's plug-ins, and checks that
 * Settings is on the first page and that the plug-in's label reached the drawer.
 * installExamplePlugIn is static and package-private, so other tests in the package can call it.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start command: the home screen as the launcher starts it, printed page by page. */
public class StartHomeScreen extends AppTestCase {
	@Test
	public void showsTheHomeScreen() {
		installExamplePlugIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Pages are counted from 0 but printed from 1, so page 0 prints as "Page 1".
		for (int page = 0; page < home.getPageCount(); page++) {
			System.out.println("Page " + (page + 1) + ": " + home.getShortcutNames(page));
		}
		System.out.println("Drawer: " + home.getDrawerPlugIns());
		assertTrue(home.getShortcutNames(0).contains("Settings"));
		assertTrue(home.getDrawerPlugIns().toString().contains("Example Plug-in"));
	}

	/** Installs the example third-party plug-in package, as the package installer would. */
	static void installExamplePlugIn() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.velrelorplugin";
		info.versionName = "1.0";
		info.versionCode = 1;
		// Requesting the app's plug-in permission marks the installed package as one the plug-in
		// lookup takes up.
		info.requestedPermissions = new String[] { Manifest.permission.PLUG_IN_APPLICATION };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// nonLocalizedLabel gives the package a label without any string resource; the drawer
		// check below looks for this text.
		info.applicationInfo.nonLocalizedLabel = "Example Plug-in";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// installPackage on the shadow sends no broadcast, so PACKAGE_ADDED is sent here, and the
		// looper is idled so that receivers on the main thread get it before the method returns.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
				Uri.parse("package:" + info.packageName)));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
