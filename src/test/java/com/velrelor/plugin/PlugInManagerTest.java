/*
 * Tests how PlugInManager discovers, lists and drops plug-in packages under Robolectric. Custom
 * Application subclasses put packages and the app's own signature into the package manager before
 * startup runs. Each test then checks the lists the manager exposes, either after startup or after
 * package broadcasts. install builds a PackageInfo that requests one plug-in permission,
 * optionally signs it and optionally announces it. broadcast sends a package intent and drains the
 * main looper, so receivers have run before any assertion. Several tests take a list before a
 * broadcast and check it afterwards, so they rely on the manager updating those same list objects
 * in place.
 */
package com.velrelor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;

import com.velrelor.wallpapers.hd.AppTestCase;
import com.velrelor.wallpapers.hd.Home;
import com.velrelor.wallpapers.hd.Manifest;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Discovery of plug-in packages, install/update/remove broadcasts, and the licence rule. */
@SuppressWarnings("deprecation")
public class PlugInManagerTest extends AppTestCase {
	/**
	 * Same package as ExampleApplicationPlugIn, which the first test expects the manager to
	 * instantiate for this entry.
	 */
	static final String EXAMPLE = "com.example.velrelorplugin";
	static final String LICENCE = "com.example.velrelorlicense";
	/**
	 * A licence must carry exactly this signature to count; the tests use "0e0f" as the differing
	 * signature that must be refused.
	 */
	static final String APP_SIGNATURE = "0a0b0c0d";

	/** The app signed with APP_SIGNATURE, as PlugInManager.init reads it. */
	public static class SignedApp extends PattayaApplication {
		@Override
		public void onCreate() {
			// Set on the package manager's stored record before super.onCreate, because startup
			// reads it during that call; setting it afterwards would leave the app unsigned when
			// the manager starts.
			shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
					new Signature[] { new Signature(APP_SIGNATURE) };
			super.onCreate();
		}
	}

	/** The example plug-in and a licence package signed by someone else, installed before start. */
	public static class PlugInsBeforeStart extends SignedApp {
		@Override
		public void onCreate() {
			// Neither package is announced, so only the startup scan can find them; the licence is
			// signed "0e0f", not APP_SIGNATURE, so startup should refuse it.
			install(EXAMPLE, "Example Plug-in", 1, Manifest.permission.PLUG_IN_APPLICATION, null, false);
			install(LICENCE, "Velrelor Licence", 1, Manifest.permission.PLUG_IN_LICENSE, "0e0f", false);
			// Called last so both packages already exist when startup discovery runs.
			super.onCreate();
		}
	}

	/** Installs a package into the package manager; announce sends ACTION_PACKAGE_ADDED. */
	public static void install(String packageName, String label, int versionCode, String permission,
			String signature, boolean announce) {
		final Application app = RuntimeEnvironment.getApplication();
		final PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Derived from the code, so versionCode 1 gives "1.0", the value the first test expects
		// from getPlugInVersion.
		info.versionName = versionCode + ".0";
		info.versionCode = versionCode;
		// A single requested permission; tests expect PLUG_IN_APPLICATION packages in the
		// application list and PLUG_IN_LICENSE packages in the licence list.
		info.requestedPermissions = new String[] { permission };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The label the manager reports as the plug-in name, e.g. "Example Plug-in".
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		// Written to the stored record after installPackage so later lookups see it; a null
		// signature skips this step.
		if (signature != null) {
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signatures =
					new Signature[] { new Signature(signature) };
		}
		// With announce false, the package is found only by the startup scan or by a broadcast the
		// test sends later, as the update test does.
		if (announce) {
			broadcast(Intent.ACTION_PACKAGE_ADDED, packageName, false);
		}
	}

	static void broadcast(String action, String packageName, boolean replacing) {
		// The package name travels as the "package:" URI, the form platform package broadcasts
		// use.
		final Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		if (replacing) {
			// Marks a remove or add as one step of an update rather than a real uninstall or fresh
			// install.
			intent.putExtra(Intent.EXTRA_REPLACING, true);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// sendBroadcast only queues delivery on the main looper; idling it runs the receivers now,
		// so the caller's assertions see their effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reduces proxies to their names in list order, so lists can be compared with equals and
	 * searched with contains or frequency.
	 */
	static List<String> names(List<PlugInProxy> plugIns) {
		final ArrayList<String> names = new ArrayList<String>();
		for (PlugInProxy plugIn : plugIns) {
			names.add(plugIn.getPlugInName());
		}
		return names;
	}

	/**
	 * Scans the whole shortcuts table and counts rows whose plug-in package column equals key.
	 */
	private static int shortcutRows(String key) {
		final Cursor c = Home.Shortcuts.query(RuntimeEnvironment.getApplication());
		int rows = 0;
		while (c.moveToNext()) {
			// Calling equals on key rather than on the column value keeps rows with a null package
			// from throwing.
			if (key.equals(c.getString(c.getColumnIndexOrThrow(Home.Shortcuts.PLUG_IN_PACKAGE)))) {
				rows++;
			}
		}
		c.close();
		return rows;
	}

	@After
	public void dropLicence() {
		// sLicense is static and outlives a single test in the same JVM; resetting it keeps a
		// licence from one test out of the next.
		ReflectionHelpers.setStaticField(PattayaApplication.class, "sLicense", null);
	}

	@Test
	@Config(application = PlugInsBeforeStart.class)
	public void startLoadsInstalledPlugInsRefusesForeignLicenceAndRegistersBuiltIns() {
		// The manager has already been started by the configured application's onCreate.
		final PlugInManager manager = PlugInManager.getInstance();

		final List<PlugInProxy> applications = manager.getPlugIns(PlugInManager.PLUG_IN_APPLICATION);
		assertEquals(1, applications.size());
		final PlugInProxy example = applications.get(0);
		assertEquals(EXAMPLE, example.getKey());
		assertEquals("Example Plug-in", example.getPlugInName());
		assertEquals("1.0", example.getPlugInVersion());
		assertTrue(example.getPlugIn() instanceof com.example.velrelorplugin.ExampleApplicationPlugIn);

		// The foreign-signed licence is not a plug-in at all, not merely unlisted, and it leaves
		// the app unlicensed.
		assertNull(manager.getPlugIn(LICENCE));
		assertTrue(manager.getPlugIns(PlugInManager.PLUG_IN_LICENSE).isEmpty());
		assertFalse(PattayaApplication.isLicensed());

		final List<String> builtIns = names(manager.getPlugIns(PlugInManager.PLUG_IN_INTENT));
		// Sixteen built-in intent plug-ins are expected; only four of them are checked by name.
		assertEquals(16, builtIns.size());
		assertTrue(builtIns.containsAll(List.of("Categories", "Settings", "Saved Wallpapers", "Top Apps")));
		assertEquals(List.of(WallpaperSetPlugIn.PLUGIN_NAME),
				names(manager.getPlugIns(PlugInManager.PLUG_IN_WALLPAPER_SET)));
	}

	@Test
	@Config(application = PlugInsBeforeStart.class)
	public void refreshKeepsEveryPlugInOnceInTheListsShown() {
		final PlugInManager manager = PlugInManager.getInstance();
		// Fetched before the refresh and checked after it, so the refresh must rebuild these same
		// lists without duplicating entries.
		final List<PlugInProxy> launchable = manager.getLaunchablePlugIns();
		final List<PlugInProxy> applications = manager.getPlugIns(PlugInManager.PLUG_IN_APPLICATION);
		final List<String> shown = names(launchable);
		final List<String> all = names(manager.getPlugIns());

		assertTrue(manager.refreshPlugIns());
		assertEquals(all, names(manager.getPlugIns()));
		assertEquals(shown, names(launchable));
		assertEquals(List.of("Example Plug-in"), names(applications));
	}

	@Test
	public void installAndRemoveBroadcastsUpdateTheListsAndDeleteShortcuts() {
		final Application app = RuntimeEnvironment.getApplication();
		final PlugInManager manager = PlugInManager.getInstance();
		// The settings screen is built before the install, so the test sees its preference for the
		// plug-in added and removed live.
		final PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final List<PlugInProxy> installed = manager.getUninstallablePlugIns();
		final List<PlugInProxy> applications = manager.getPlugIns(PlugInManager.PLUG_IN_APPLICATION);
		assertNull(settings.findPreference(EXAMPLE));

		install(EXAMPLE, "Example Plug-in", 1, Manifest.permission.PLUG_IN_APPLICATION, null, true);
		assertTrue(names(installed).contains("Example Plug-in"));
		assertEquals(EXAMPLE, applications.get(0).getKey());
		assertNotNull(settings.findPreference(EXAMPLE));
		// A home shortcut tied to the plug-in; a real removal should delete it.
		Home.Shortcuts.addItem(app, Home.Shortcuts.CONTAINER_MAIN, 0, 1, 2, EXAMPLE);

		// The package leaves the package manager before the broadcast, as on a device, so the
		// manager cannot find it again.
		shadowOf(app.getPackageManager()).removePackage(EXAMPLE);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, EXAMPLE, false);
		assertNull(manager.getPlugIn(EXAMPLE));
		assertFalse(names(installed).contains("Example Plug-in"));
		assertTrue(applications.isEmpty());
		assertNull(settings.findPreference(EXAMPLE));
		assertEquals(0, shortcutRows(EXAMPLE));
	}

	@Test
	public void anUpdateKeepsThePlugInOnceAndItsShortcuts() {
		final Application app = RuntimeEnvironment.getApplication();
		final PlugInManager manager = PlugInManager.getInstance();
		final List<PlugInProxy> installed = manager.getUninstallablePlugIns();
		install(EXAMPLE, "Example Plug-in", 1, Manifest.permission.PLUG_IN_APPLICATION, null, true);
		Home.Shortcuts.addItem(app, Home.Shortcuts.CONTAINER_MAIN, 0, 1, 2, EXAMPLE);

		// an update: the new version is installed, then REMOVED, ADDED and REPLACED, all replacing
		install(EXAMPLE, "Example Plug-in", 2, Manifest.permission.PLUG_IN_APPLICATION, null, false);
		// Each step carries EXTRA_REPLACING, so the removal must not drop the entry or its
		// shortcut.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, EXAMPLE, true);
		broadcast(Intent.ACTION_PACKAGE_ADDED, EXAMPLE, true);
		broadcast(Intent.ACTION_PACKAGE_REPLACED, EXAMPLE, true);

		// After the update the entry reports version 2, appears once in the installed list and
		// keeps its one shortcut.
		assertEquals(2, manager.getPlugIn(EXAMPLE).getPlugInVersionCode());
		assertEquals(1, Collections.frequency(names(installed), "Example Plug-in"));
		assertEquals(1, shortcutRows(EXAMPLE));
	}

	@Test
	@Config(application = SignedApp.class)
	public void onlyALicenceSignedLikeTheAppTurnsAdsOffUntilItIsRemoved() {
		final PlugInManager manager = PlugInManager.getInstance();
		// Announced with the foreign signature: refused, and the app stays unlicensed.
		install(LICENCE, "Velrelor Licence", 1, Manifest.permission.PLUG_IN_LICENSE, "0e0f", true);
		assertNull(manager.getPlugIn(LICENCE));
		assertFalse(PattayaApplication.isLicensed());

		// The same package reinstalled and announced with the app's signature is accepted and
		// turns the licence on.
		install(LICENCE, "Velrelor Licence", 1, Manifest.permission.PLUG_IN_LICENSE, APP_SIGNATURE, true);
		assertEquals(List.of("Velrelor Licence"), names(manager.getPlugIns(PlugInManager.PLUG_IN_LICENSE)));
		assertTrue(PattayaApplication.isLicensed());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(LICENCE);
		// A real removal, without EXTRA_REPLACING, drops the licence entry and clears the licensed
		// state.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, LICENCE, false);
		assertNull(manager.getPlugIn(LICENCE));
		assertFalse(PattayaApplication.isLicensed());
	}
}
