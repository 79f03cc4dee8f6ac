/*
 * Finds, loads and tracks plug-ins for the host app: other installed packages that request one of
 * the plug-in permissions, plus built-in shortcut entries built from intents. init creates the
 * single instance, records the host's own signatures and scans installed packages. For each
 * package, handlePlugIn loads a factory class through a combined class loader, and registerPlugIn
 * wraps the named plug-in class in a PlugInProxy. All proxies live in one map, and lazily built
 * sorted observable lists (per type, launchable, uninstallable) are kept in step with it on every
 * install and removal. Plug-in setUp and cleanUp run on background threads.
 */
package com.velrelor.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.velrelor.util.ArrayUtils;
import com.velrelor.util.Log;
import com.velrelor.util.ObservableArrayList;
import com.velrelor.util.Shared;
import com.velrelor.util.Utils;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.AboutActivity;
import com.velrelor.wallpapers.hd.CategoryActivity;
import com.velrelor.wallpapers.hd.Home;
import com.velrelor.wallpapers.hd.HomeActivity;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.hd.RatingActivity;
import com.velrelor.wallpapers.hd.SettingsActivity;
import com.velrelor.wallpapers.hd.ShareAppActivity;
import com.velrelor.wallpapers.hd.SubscriptionActivity;
import com.velrelor.wallpapers.hd.TopAppActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class PlugInManager extends ContextWrapper {
	
	/**
	 * Type codes. getPlugInType derives the codes 1 to 5 from requested permissions.
	 * PLUG_IN_INTENT is given only to intent shortcuts, and PLUG_IN_UNKNOWN marks packages to
	 * skip.
	 */
	public static final int PLUG_IN_UNKNOWN = -1;
	public static final int PLUG_IN_EXTENSION = 1;
	public static final int PLUG_IN_DATA_SOURCE = 2;
	public static final int PLUG_IN_WALLPAPER_SET = 3;
	public static final int PLUG_IN_APPLICATION = 4;
	public static final int PLUG_IN_LICENSE = 5;
	public static final int PLUG_IN_INTENT = 6;
	
	private static final String TAG = PlugInManager.class.getSimpleName();
	/**
	 * Base icon size in dp. generateIcon multiplies it by screen density, so 48 at density 1.5
	 * gives 72 pixels.
	 */
	private static final float ICON_WIDTH = 48;
	
	private static final float ICON_HEIGHT = 48;
	
	/**
	 * Large icon size in dp, 256/3 or about 85.33. At density 1.5 this becomes 128 pixels; at
	 * density 2 it becomes 170 after truncation.
	 */
	private static final float LARGE_ICON_WIDTH = 64 * 4 / 3f;
	
	private static final float LARGE_ICON_HEIGHT = 64 * 4 / 3f;
	
	private static final float HIGH_DENSITY = 480f / 320f;
	
	/**
	 * Set only by init; until then getInstance throws, and so do every static handler and
	 * registration path that fetch the manager through it.
	 */
	private static PlugInManager sInstance; 
	
	public static final PlugInManager getInstance() {
		if(sInstance == null) {
			throw new IllegalStateException("PlugInManager " +
					"is not initialize.");
		}
		return sInstance;
	}
	
	/**
	 * Safe to call repeatedly: later calls return the existing instance without rescanning
	 * packages.
	 */
	public static final PlugInManager init(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("context may " +
					"not be null.");
		}
		// Both of these steps run on every call, even when the instance already exists, so the
		// stored signatures are refreshed each time.
		ensureSignatures(context);
		PlugInPackageReceiver.register(context);
		if(sInstance == null) {
			// The instance must be assigned before loading, because handlePlugIn and
			// registerAutoChangeSDcardPlugin fetch the manager through getInstance.
			sInstance = new PlugInManager(context);
			sInstance.loadInstalledPlugIns();
			sInstance.loadPredefinedShortcuts();
			sInstance.registerAutoChangeSDcardPlugin();
		}
		return sInstance;
	}
	
	/**
	 * Rebuilds the registry from scratch and returns true. Before init it does nothing and returns
	 * false.
	 */
	public boolean refreshPlugIns() {
		if(sInstance != null) {
			mPlugIns.clear();
			// the cached lists are emptied in place: adapters and listeners keep them.
			for(int i = 0; i < mTypedPlugIn.size(); i++) {
				mTypedPlugIn.valueAt(i).clear();
			}
			if(mLauncheablePlugIns != null) {
				mLauncheablePlugIns.clear();
			}
			if(mUninstallablePlugIns != null) {
				mUninstallablePlugIns.clear();
			}
			// The emptied typed lists stay in mTypedPlugIn, so updateCacheForInstall refills them
			// as each plug-in is registered again. The same applies to the launchable and
			// uninstallable lists, which are non-null once built.
			sInstance.loadInstalledPlugIns();
			sInstance.loadPredefinedShortcuts();
			sInstance.registerAutoChangeSDcardPlugin();
			return true;
		}
		return false;
	}

	/**
	 * getConstructor finds only public constructors, so the plug-in class needs a public one
	 * taking a Context. Any failure, including a class of the wrong type failing the cast, is
	 * logged and yields null.
	 */
	static AbstractApplicationPlugIn createApplication(Context context, 
			Class<?> plugInClass) {
		try {
			final Constructor<?> ctor = plugInClass.getConstructor(Context.class);
			ctor.setAccessible(true);
			return (AbstractApplicationPlugIn)ctor.newInstance(context);
		} catch(final Exception e) {
			Log.w(TAG, "Failed to create application plugin.");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same reflective construction as createApplication, cast to the data source base type; null
	 * on any failure.
	 */
	static AbstractDataSourcePlugIn createDataSource(Context context, 
			Class<?> plugInClass) {
		try {
			final Constructor<?> ctor = plugInClass.getConstructor(Context.class);
			ctor.setAccessible(true);
			return (AbstractDataSourcePlugIn)ctor.newInstance(context);
		} catch(final Exception e) {
			Log.w(TAG, "Failed to create data source plugin.");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same reflective construction, cast to the extension base type; null on any failure.
	 */
	static AbstractExtensionPlugIn createExtension(Context context, 
			Class<?> plugInClass) {
		try {
			final Constructor<?> ctor = plugInClass.getConstructor(Context.class);
			ctor.setAccessible(true);
			return (AbstractExtensionPlugIn)ctor.newInstance(context);
		} catch(final Exception e) {
			Log.w(TAG, "Failed to create extension plugin.");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same reflective construction, cast to the license base type; null on any failure.
	 */
	static AbstractLicensePlugIn createLicense(Context context, 
			Class<?> plugInClass) {
		try {
			final Constructor<?> ctor = plugInClass.getConstructor(Context.class);
			ctor.setAccessible(true);
			return (AbstractLicensePlugIn)ctor.newInstance(context);
		} catch(final Exception e) {
			Log.w(TAG, "Failed to create data source plugin.");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Dispatches on type. PLUG_IN_INTENT, PLUG_IN_UNKNOWN and any other code give null.
	 */
	static final PlugIn createPlugIn(Context context, Class<?> plugInClass,
			int plugInType) {
		switch(plugInType) {
		case PLUG_IN_APPLICATION:
			return createApplication(context, plugInClass);
		case PLUG_IN_DATA_SOURCE:
			return createDataSource(context, plugInClass);
		case PLUG_IN_EXTENSION:
			return createExtension(context, plugInClass);
		case PLUG_IN_LICENSE:
			return createLicense(context, plugInClass);
		case PLUG_IN_WALLPAPER_SET:
			return createWallpaperSet(context, plugInClass);
		}
		return null;
	}
	
	/**
	 * Same reflective construction, cast to the wallpaper set base type; null on any failure.
	 */
	static AbstractWallpaperSetPlugIn createWallpaperSet(Context context, 
			Class<?> plugInClass) {
		try {
			final Constructor<?> ctor = plugInClass.getConstructor(Context.class);
			ctor.setAccessible(true);
			return (AbstractWallpaperSetPlugIn)ctor.newInstance(context);
		} catch(final Exception e) {
			Log.w(TAG, "Failed to create data source plugin.");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The first matching permission in this fixed order wins. For example, a package requesting
	 * both the data source and the license permissions is typed PLUG_IN_DATA_SOURCE and skips the
	 * license signature check. No requested permissions, or none of these, gives PLUG_IN_UNKNOWN.
	 */
	static final int getPlugInType(PackageInfo packageInfo) {
		final String[] permissions = packageInfo.requestedPermissions;
		int plugInType = PLUG_IN_UNKNOWN;
		if(permissions != null) {
			if(ArrayUtils.contains(permissions, "com.velrelor.plugin.PLUG_IN_EXTENSION")) {
				plugInType = PLUG_IN_EXTENSION;
			} else if(ArrayUtils.contains(permissions, "com.velrelor.plugin.PLUG_IN_DATA_SOURCE")) {
				plugInType = PLUG_IN_DATA_SOURCE;
			} else if(ArrayUtils.contains(permissions, "com.velrelor.plugin.PLUG_IN_WALLPAPER_SET")) {
				plugInType = PLUG_IN_WALLPAPER_SET;
			} else if(ArrayUtils.contains(permissions, "com.velrelor.plugin.PLUG_IN_APPLICATION")) {
				plugInType = PLUG_IN_APPLICATION;
			} else if(ArrayUtils.contains(permissions, "com.velrelor.plugin.PLUG_IN_LICENSE")) {
				plugInType = PLUG_IN_LICENSE;
			}
		}
		return plugInType;
	}
	
	static void handlePackageInstalled(Context context, String packageName, 
			boolean replacing) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			// Signatures are requested together with permissions because license plug-ins are
			// checked against the host's signatures below.
			final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 
					PackageManager.GET_PERMISSIONS|PackageManager.GET_SIGNATURES);
			final int plugInType = getPlugInType(packageInfo);
			if(plugInType != PLUG_IN_UNKNOWN) {
				// Only license plug-ins must be signed like the host; other types load from any
				// signer.
				if(PLUG_IN_LICENSE == plugInType) {
					if(!validateSignatures(packageInfo.signatures)) {
						return;
					}
				}
				Log.v(TAG, String.format("%s may contains plug in.", 
						packageInfo.packageName));
				handlePlugIn(context, packageName, plugInType, replacing);
			}
		} catch (NameNotFoundException e) {
			// A missing package is printed. A missing factory class is ignored, so a package that
			// requests a plug-in permission without one is silently skipped.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			// ignore...
		}
	}
	
	/**
	 * Requires init to have run. replacing decides whether shortcuts, license state and cleanUp
	 * are kept for an update.
	 */
	static void handlePackageRemove(String packageName, boolean replacing) {
		final PlugInManager manager = PlugInManager.getInstance();
		manager.unregisterPlugIn(packageName, replacing);
	}
	
	/**
	 * Builds a context for the plug-in package and loads its factory class, which is named after
	 * the package plus a fixed suffix. It then registers the class the factory names. Not-found
	 * errors propagate to the caller.
	 */
	static void handlePlugIn(Context context, String packageName, 
			int plugInType, boolean isUpdate) throws NameNotFoundException, 
			ClassNotFoundException {
		final PlugInManager manager = PlugInManager.getInstance();
		// Including code is needed to get a class loader for the package; ignoring security allows
		// loading code from another signer.
		final Context plugInContext = context.createPackageContext(packageName, 
				Context.CONTEXT_INCLUDE_CODE|
				Context.CONTEXT_IGNORE_SECURITY);
		final ClassLoader plugInClassLoader = plugInContext.getClassLoader();
		final ClassLoader sysLoader = PlugInManager.getInstance().getClassLoader();
		// lets plug-in classes also resolve classes of the host application.
		final ClassLoader loader = new ClassLoaderWrapper(plugInClassLoader, sysLoader);
		final Class<?> plugInFactory = loader.loadClass(packageName + 
				".VelrelorPlugIn");
		final String plugInClassName = loadPlugInClassName(
				plugInFactory);
		// A factory without a readable class name registers nothing.
		if(plugInClassName != null) {
			manager.registerPlugIn(plugInContext,
					packageName, loader, plugInClassName, plugInType, isUpdate);
		}
	}

	/**
	 * Reads the static String field PLUG_IN_CLASS_NAME, so get takes a null receiver. If the field
	 * is absent, not static or not a String, the exception is printed and null is returned.
	 */
	static String loadPlugInClassName(Class<?> plugInFactoryClass) {
		try {
			final Field plugInClassNameField = plugInFactoryClass.getDeclaredField(
					"PLUG_IN_CLASS_NAME");
			plugInClassNameField.setAccessible(true);
			return (String)plugInClassNameField.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Compares with Arrays.equals, so the arrays must match in length, order and each element.
	 */
	static boolean validateSignatures(Signature[] sigs) {
		return isSameDeveloper(sigs);
	}
	
	/**
	 * If the host's own package cannot be found, SIGNATURES stays at its previous value, possibly
	 * null. Then every non-null array fails the comparison and all license plug-ins are rejected.
	 */
	private static void ensureSignatures(Context context) {
		final PackageManager pm = context.getPackageManager();
		try {
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            SIGNATURES = pi.signatures;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * The host's signatures, set by ensureSignatures in init.
	 */
	private static Signature[] SIGNATURES;
	
	private static boolean isSameDeveloper(Signature[] sigs) {
		// A null array from the package is always rejected.
		return sigs == null ? false : Arrays.equals(SIGNATURES, sigs);
	}
	
	/**
	 * Every registered proxy keyed by getKey(), in registration order. This map is the source all
	 * cached lists are built from.
	 */
	private final LinkedHashMap<String, PlugInProxy> mPlugIns = 
		new LinkedHashMap<String, PlugInProxy>();
	
	/**
	 * Per-type lists, built on first request by getPlugIns(int) and then updated in place. A type
	 * that was never requested has no entry and is not maintained.
	 */
	private final SparseArray<ObservableArrayList<PlugInProxy>> mTypedPlugIn = 
		new SparseArray<ObservableArrayList<PlugInProxy>>();
	
	private PlugInManager(Context context) {
		super(context);
	}
	
	/**
	 * On first request, this filters the registry by type, sorts with PlugInProxy.COMPARATOR and
	 * caches the list. Later calls return that same list, which updateCacheForInstall and
	 * updateCacheForRemove keep current.
	 */
	public ObservableArrayList<PlugInProxy> getPlugIns(int plugInType) {
		ObservableArrayList<PlugInProxy> plugIns = mTypedPlugIn.get(plugInType);
		if(plugIns == null) {
			plugIns = new ObservableArrayList<PlugInProxy>();
			final Collection<PlugInProxy> plugInProxies = mPlugIns.values();
			for (PlugInProxy plugInProxy : plugInProxies) {
				if(plugInProxy.getPlugInType() == plugInType) {
					plugIns.add(plugInProxy);
				}
			}
			Collections.sort(plugIns, PlugInProxy.COMPARATOR);
			mTypedPlugIn.put(plugInType, plugIns);
		}
		return plugIns;
	}
	
	/**
	 * Returns null unless the entry exists, is typed as a data source and actually holds a data
	 * source instance.
	 */
	public AbstractDataSourcePlugIn getDataSourcePlugIn(String packageName) {
		final PlugInProxy plugInProxy = mPlugIns.get(packageName);
		if(plugInProxy != null && PLUG_IN_DATA_SOURCE == plugInProxy.getPlugInType()) {
			final PlugIn plugIn = plugInProxy.getPlugIn();
			if(plugIn instanceof AbstractDataSourcePlugIn) {
				return (AbstractDataSourcePlugIn)plugIn;
			} else {
				return null;
			}
		}
		return null;
	}
	
	public boolean containsPlugIn(String packageName) {
		return mPlugIns.containsKey(packageName);
	}

	/**
	 * Answers from the registry, not from the package manager. A package whose plug-in failed to
	 * load therefore counts as not installed.
	 */
	public boolean isPlugInInstalled(String packageName) {
		return containsPlugIn(packageName);
	}
	
	public PlugInProxy getPlugIn(String packageName) {
		return mPlugIns.get(packageName);
	}
	
	/**
	 * A snapshot copy: later registrations do not change the returned list, and changing it does
	 * not affect the registry.
	 */
	public List<PlugInProxy> getPlugIns() {
		return new ArrayList<PlugInProxy>(mPlugIns.values());
	}
	
	/**
	 * Returns null unless the entry exists, is typed as a wallpaper set and holds a wallpaper set
	 * instance.
	 */
	public AbstractWallpaperSetPlugIn getWallpaperSetPlugIn(String packageName) {
		final PlugInProxy plugInProxy = mPlugIns.get(packageName);
		if(plugInProxy != null && PLUG_IN_WALLPAPER_SET == plugInProxy.getPlugInType()) {
			final PlugIn plugIn = plugInProxy.getPlugIn();
			if(plugIn instanceof AbstractWallpaperSetPlugIn) {
				return (AbstractWallpaperSetPlugIn)plugIn;
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Creates the proxy, and only if it loaded does it register and cache it. Any Throwable, such
	 * as a linkage error from plug-in code, is logged and gives null.
	 */
	PlugIn registerPlugIn(Context context, String packageName,
			ClassLoader classLoader, String plugInClassName, 
			int plugInType, boolean replacing) {
		try {
			Log.d(TAG, "Loading plug-in class %s in package %s, type = %d...", 
					plugInClassName, packageName, plugInType);
			final PlugInProxy plugInProxy = new PlugInProxy(context, packageName, 
					classLoader, plugInClassName, plugInType);
			if(plugInProxy.isLoaded()) {
				// The license is enabled before the proxy enters the registry.
				if(PLUG_IN_LICENSE == plugInType) {
					enableLicense(plugInProxy);
				}
				Log.d(TAG, "Plug-in loaded, registering...");
				mPlugIns.put(plugInProxy.getKey(), plugInProxy);
				updateCacheForInstall(plugInType, plugInProxy);
				// During an update, setUp is skipped, matching unregisterPlugIn, which skips
				// cleanUp when replacing.
				if(!replacing) {
					new SetUpThread(plugInProxy, this).start();
				}
				Log.i(TAG, "Registered plug-in %s(%s).", plugInProxy.getPlugInName(), 
						plugInProxy.getPlugInVersion());
			}
			// Even when the proxy did not load, whatever it holds is returned, although nothing
			// was registered.
			return plugInProxy.getPlugIn();
		} catch(Throwable e) {
			Log.w(TAG, "Failed to register plug-in %s: %s", packageName, e);
		}
		return null;
	}

	/**
	 * The cast assumes a proxy typed PLUG_IN_LICENSE holds an AbstractLicensePlugIn.
	 */
	private void enableLicense(PlugInProxy plugInProxy) {
		PattayaApplication.enableLicense((AbstractLicensePlugIn)plugInProxy.getPlugIn());
	}
	
	private void disableLicense(PlugInProxy plugInProxy) {
		PattayaApplication.disableLicense((AbstractLicensePlugIn)plugInProxy.getPlugIn());
	}
	
	/**
	 * Registers with no large icon, passing 0.
	 */
	@Deprecated
	PlugIn registerPlugIn(Intent intent, int titleResource, int iconResource) {
		return registerPlugIn(intent, titleResource, iconResource, 0); 
	}
	
	/**
	 * Wraps an intent as a PLUG_IN_INTENT entry with resource-based title and icons. Exceptions
	 * are swallowed, and the method returns null.
	 */
	PlugIn registerPlugIn(Intent intent, int titleResource, 
			int iconResource, int largeIconResource) {
		try {
			final PlugInProxy plugInProxy = new PlugInProxy(getApplicationContext(), 
					intent, titleResource, iconResource, largeIconResource);
			if(plugInProxy.isLoaded()) {
				final String key = plugInProxy.getKey();
				mPlugIns.put(key, plugInProxy);
				updateCacheForInstall(PLUG_IN_INTENT, plugInProxy);
			}
			return plugInProxy.getPlugIn();
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Removal looks up by package name, so it finds only proxies registered under that key;
	 * otherwise it returns null and changes nothing.
	 */
	PlugIn unregisterPlugIn(String packageName, boolean replacing) {
		final PlugInProxy plugInProxy = mPlugIns.remove(packageName);
		if(plugInProxy != null) {
			updateCacheForRemove(plugInProxy);
			// On a plain uninstall, license state, home shortcuts, stored shortcuts and plug-in
			// data are all dropped. During an update only the registry and caches change, so the
			// shortcuts survive.
			if(!replacing) {
				if(PLUG_IN_LICENSE == plugInProxy.getPlugInType()) {
					disableLicense(plugInProxy);
				}
				final HomeActivity home = Shared.getHomeActivity();
				if(home != null) {
					home.removeUninstalledShortcuts(plugInProxy);
				}
				// Stored shortcut rows for the package are deleted even when no home screen is
				// showing.
				Home.Shortcuts.deleteItem(PlugInManager.this, plugInProxy.getPackageName());
				new CleanUpThread(plugInProxy, this).start();
			}
			Log.i(TAG, "Unregistered plug-in %s(%s).", plugInProxy.getPlugInName(), 
					plugInProxy.getPlugInVersion());
			return plugInProxy.getPlugIn();
		}
		return null;
	}

	/**
	 * Only lists already built are updated. sortedAdd keeps them ordered by COMPARATOR, so
	 * observers see a single insert rather than a full re-sort.
	 */
	private void updateCacheForInstall(int plugInType, PlugInProxy plugInProxy) {
		final ObservableArrayList<PlugInProxy> list = mTypedPlugIn.get(plugInType);
		if(list != null) {
			list.sortedAdd(plugInProxy, PlugInProxy.COMPARATOR);
		}
		if(plugInProxy.isLauncheable() && mLauncheablePlugIns != null) {
			mLauncheablePlugIns.sortedAdd(plugInProxy, PlugInProxy.COMPARATOR);
		}
		if(plugInProxy.isUninstallable() && mUninstallablePlugIns != null) {
			mUninstallablePlugIns.sortedAdd(plugInProxy, PlugInProxy.COMPARATOR);
		}
	}
	
	/**
	 * The typed list is looked up by the proxy's own type, so a proxy always leaves the list it
	 * was added to.
	 */
	private void updateCacheForRemove(PlugInProxy plugInProxy) {
		final Collection<PlugInProxy> list = mTypedPlugIn.get(plugInProxy.getPlugInType());
		if(list != null) {
			list.remove(plugInProxy);
		}
		if(plugInProxy.isLauncheable() && mLauncheablePlugIns != null) {
			mLauncheablePlugIns.remove(plugInProxy);
		}
		if(plugInProxy.isUninstallable() && mUninstallablePlugIns != null) {
			mUninstallablePlugIns.remove(plugInProxy);
		}
	}

	/**
	 * Scans every installed package once. Unknown types and license packages with foreign
	 * signatures are skipped before any class is loaded.
	 */
	private void loadInstalledPlugIns() {
		Log.v(TAG, "Loading installed plug-ins...");
		final PackageManager packageManager = getPackageManager();
		final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(
				PackageManager.GET_PERMISSIONS|PackageManager.GET_SIGNATURES);
		Log.v(TAG, String.format("%d packages installed.", packageInfos.size()));
		for (PackageInfo packageInfo : packageInfos) {
			try {
				final int plugInType = getPlugInType(packageInfo);
				if(plugInType == PLUG_IN_UNKNOWN) {
					continue;
				}
				if(PLUG_IN_LICENSE == plugInType) {
					if(!validateSignatures(packageInfo.signatures)) {
						continue;
					}
				}
				Log.v(TAG, String.format("%s may contains plug in.", 
						packageInfo.packageName));
				// The manager itself is the context from which each plug-in package context is
				// created.
				handlePlugIn(this, packageInfo.packageName,
						plugInType, false);
			} catch (NameNotFoundException e) {
			} catch (ClassNotFoundException e) {
			} catch (ClassCastException e) { 
				// Not-found errors skip the package silently; a ClassCastException during loading
				// is logged as a wrong type, and the scan continues.
				Log.w(TAG, "Plug-in %s has an wrong type.", packageInfo.packageName);
			}
		}
		Log.v(TAG, "Loaded installed plug-ins.");
	}
	
	private void loadPredefinedShortcuts() {
		final Context context = getApplicationContext();
		loadActivityShortcuts(context);
	}

	private void registerAutoChangeSDcardPlugin() {
		// Registers a wallpaper set plug-in from the host's own package and class loader, named by
		// the fixed class string below.
		final PlugInManager manager = PlugInManager.getInstance();
		final Context context = getApplicationContext();
		manager.registerPlugIn(context, context.getPackageName(), manager.getClassLoader(), 
				"com.velrelor.plugin.WallpaperSetPlugIn", PLUG_IN_WALLPAPER_SET, false);
	}

	/**
	 * Registers the built-in home entries in this order, which sets their registration order in
	 * mPlugIns. Each returned plug-in is cast to ActivityPlugIn so its request code and GA
	 * parameters can be set.
	 */
	private void loadActivityShortcuts(Context context) {
		Intent intent = new Intent(context, CategoryActivity.class);
		intent.putExtra("scope", "wallpaper");
		final ActivityPlugIn c = (ActivityPlugIn)registerPlugIn(intent, 
				R.string.ic_menu_categories, 0, R.drawable.ic_category_128); 
		// Gives the categories entry a request code, so its result can be matched by HomeActivity.
		c.setRequestCode(HomeActivity.REQUEST_CODE_CATEGORIES);
		c.setGAParameter("Home", "Categories", "Home");
		
		// Each call opens the online gallery for a scope and option. The number is the last item
		// index to show: 60 for wallpaper lists, 12 for album lists.
		registerBuiltInhortcut(context, "wallpaper", "recent", 
				60, R.string.btn_recent_wallpapers, 0, 
				R.drawable.ic_recent_wallpapers_128);
		registerBuiltInhortcut(context, "wallpaper", "popular", 
				60, R.string.btn_popular_wallpapers, 0, 
				R.drawable.ic_popular_wallpapers_128);
		registerBuiltInhortcut(context, "album", "recent", 
				12, R.string.recent_albums, 0, 
				R.drawable.ic_recent_ablums_128);
		registerBuiltInhortcut(context, "album", "popular", 
				12, R.string.popular_albums, 0, 
				R.drawable.ic_popular_ablums_128);
		registerBuiltInhortcut(context, "wallpaper", "feelLucky", 
				60, R.string.btn_feeling_lucky, 0, 
				R.drawable.ic_feeling_lucky_128);
		
		intent = new Intent(context, Gallery.class);
		intent.setAction("com.velrelor.wallpapers.VIEW_SAVED_WALLPAPERS");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final ActivityPlugIn sw = (ActivityPlugIn)registerPlugIn(intent, 
				R.string.btn_saved_wallpapers, 0, R.drawable.ic_saved_wallpaper_128); 
		sw.setGAParameter("Home", "Saved Wallpapers");
		
		intent = new Intent(context, AboutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final ActivityPlugIn a = (ActivityPlugIn)registerPlugIn(intent, R.string.menu_about, 
				0, R.drawable.ic_about_128); 
		a.setGAParameter("Home", "About", "Home");
		
		// ACTION_SENDTO with a mailto URI offers only mail apps; the subject is prefilled from a
		// string resource.
		intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.default_email_subject));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final ActivityPlugIn cu = (ActivityPlugIn)registerPlugIn(intent, R.string.contact_us, 0, 
				R.drawable.ic_contact_us_128); 
		cu.setGAParameter("Home", "Contact Us", "Home");
		
		intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://spreadsheets.google.com/viewform?formkey=YOUR_FORM_KEY"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final ActivityPlugIn f = (ActivityPlugIn)registerPlugIn(intent, R.string.menu_feedback, 0, 
				R.drawable.ic_feedback_128);
		f.setGAParameter("Home", "Feedback", "Home");
		
		intent = new Intent(context, RatingActivity.class);
		final ActivityPlugIn r = (ActivityPlugIn)registerPlugIn(intent, 
				R.string.btn_rating, 0, R.drawable.ic_rating_128); 
		r.setGAParameter("Home", "Rate us", "Home");
		
		intent = new Intent(context, ShareAppActivity.class);
		final ActivityPlugIn sa = (ActivityPlugIn)registerPlugIn(intent, 
				R.string.btn_share_app, 0, R.drawable.ic_share_app_128); 
		sa.setGAParameter("Home", "Share App", "Home");
		
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.wallpapers.example"));
		final ActivityPlugIn m = (ActivityPlugIn)registerPlugIn(intent, 
				R.string.btn_mobosite, 0, R.drawable.ic_mobosite_128);
		m.setGAParameter("Home", "Mobosite", "Home");
		
		intent = new Intent(context, SubscriptionActivity.class);
		final ActivityPlugIn sub = (ActivityPlugIn)registerPlugIn(intent, 
				R.string.ic_menu_subscript, 0, R.drawable.subscription_72);
		sub.setGAParameter("Home", "Subscript", "Home");
		
		intent = new Intent(context, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final ActivityPlugIn s = (ActivityPlugIn)registerPlugIn(intent, 
				R.string.menu_settings, 0, R.drawable.ic_settings_128);
		s.setGAParameter("Home", "Settings", "Home");
		
		intent = new Intent(context, TopAppActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The large icon is picked when the list is built, so a change to the new-mark flag shows
		// only after refreshPlugIns or a fresh init.
		registerPlugIn(intent, R.string.top_app, 0,
		        PattayaApplication.sInstance.isShowTopAppNewMarkIcon() ? 
		                R.drawable.ic_top_app_new_mark : R.drawable.ic_top_app);
	}

	private void loadWallpaperShortcuts(Context context) {
	}

	private void loadAlbumShortcuts(Context context) {
	}
	
	/**
	 * Builds a gallery intent asking for items 1 through numOfShortcutsNeed of the given scope and
	 * option, with category 0 and search off. For example, 60 requests items 1 to 60. The option
	 * also serves as the third GA parameter.
	 */
	private void registerBuiltInhortcut(Context context, String scope, String options,
			int numOfShortcutsNeed, int titleRes, int iconRes, int largeIconRes) {
		Intent intent;
		intent = new Intent(context, Gallery.class);
		intent.setAction("com.velrelor.wallpapers.VIEW_ONLINE_WALLPAPERS");
		intent.putExtra("scope", scope);
		intent.putExtra("options", options);
		intent.putExtra("category", 0);
		intent.putExtra("search", false);
		intent.putExtra("start_index", 1);
		intent.putExtra("end_index", numOfShortcutsNeed);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		final ActivityPlugIn plugIn = (ActivityPlugIn)registerPlugIn(intent,
				titleRes, iconRes, largeIconRes);
		plugIn.setGAParameter("Home", scope, options);
	}
	
	/**
	 * Built lazily by getUninstallablePlugIns and then kept current by the cache update methods.
	 */
	private ObservableArrayList<PlugInProxy> mUninstallablePlugIns;
	
	/**
	 * Copies all proxies, removes those that cannot be uninstalled, sorts the rest and caches the
	 * list. Later calls return the same list object.
	 */
	public ObservableArrayList<PlugInProxy> getUninstallablePlugIns() {
		if(mUninstallablePlugIns == null) {
			final Collection<PlugInProxy> values = mPlugIns.values();
			final ObservableArrayList<PlugInProxy> plugIns = new ObservableArrayList<PlugInProxy>(values);
			for (PlugInProxy plugInProxy : values) {
				if(!plugInProxy.isUninstallable()) {
					plugIns.remove(plugInProxy);
				}
			}
			Collections.sort(plugIns, PlugInProxy.COMPARATOR);
			mUninstallablePlugIns = plugIns;
		}
		return mUninstallablePlugIns;
	}
	
	/**
	 * Built lazily by getLaunchablePlugIns and then kept current by the cache update methods.
	 */
	private ObservableArrayList<PlugInProxy> mLauncheablePlugIns;
	
	/**
	 * Same filtering as getUninstallablePlugIns, keeping launchable proxies.
	 */
	public ObservableArrayList<PlugInProxy> getLaunchablePlugIns() {
		if(mLauncheablePlugIns == null) {
			final Collection<PlugInProxy> values = mPlugIns.values();
			final ObservableArrayList<PlugInProxy> plugIns = new ObservableArrayList<PlugInProxy>(values);
			for (PlugInProxy plugInProxy : values) {
				if(!plugInProxy.isLauncheable()) {
					plugIns.remove(plugInProxy);
				}
			}
			Collections.sort(plugIns, PlugInProxy.COMPARATOR);
			mLauncheablePlugIns = plugIns;
		}
		return mLauncheablePlugIns;
	}
	
	/**
	 * With forceLoad, a new list object replaces the cached one. Lists handed out earlier then no
	 * longer receive updates.
	 */
	public ObservableArrayList<PlugInProxy> getLaunchablePlugIns(boolean forceLoad) {
		if(mLauncheablePlugIns == null || forceLoad) {
			final Collection<PlugInProxy> values = mPlugIns.values();
			final ObservableArrayList<PlugInProxy> plugIns = new ObservableArrayList<PlugInProxy>(values);
			for (PlugInProxy plugInProxy : values) {
				if(!plugInProxy.isLauncheable()) {
					plugIns.remove(plugInProxy);
				}
			}
			Collections.sort(plugIns, PlugInProxy.COMPARATOR);
			mLauncheablePlugIns = plugIns;
		}
		return mLauncheablePlugIns;
	}
	
	/*
	 * Operations.
	 */

	public void enablePlugIn(PlugInProxy plugIn) {
		if(plugIn != null) {
			plugIn.setEnabled(true);
		}
	}
	
	public void disablePlugIn(PlugInProxy plugIn) {
		if(plugIn != null) {
			plugIn.setEnabled(false);
		}
	}
	
	/**
	 * Starts the system uninstall screen for the package. The new-task flag lets the call work
	 * when the wrapped context is not an Activity. The registry changes later, when the package
	 * receiver calls handlePackageRemove.
	 */
	public void uninstallPlugIn(PlugInProxy plugIn) {
		if(plugIn != null) {
			final Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + plugIn.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Uses the system display density, not the app's resources. With density 1.5 the result is
	 * about 128 by 128 pixels; null input gives null.
	 */
	public static Drawable generateLargeIcon(Drawable raw) {
		if(raw == null) {
			return null;
		}
		final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		final float density = displayMetrics.density;
		final int width = (int)(LARGE_ICON_WIDTH * density);
		final int height = (int)(LARGE_ICON_HEIGHT * density);
		return Utils.dumplateDrawable(raw, width, height);
	}
	
    /**
     * Same as generateLargeIcon with a 48 dp size, so 72 pixels at density 1.5.
     */
    public static Drawable generateIcon(Drawable raw) {
        if (raw == null) {
            return null;
        }
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int width = (int) (ICON_WIDTH * displayMetrics.density);
        final int height = (int) (ICON_HEIGHT * displayMetrics.density);
        return Utils.dumplateDrawable(raw, width, height);
    }

	/**
	 * Runs cleanUp off the caller's thread. The proxy is passed as the PlugIn, and every Throwable
	 * is swallowed so a failing plug-in cannot take down the host.
	 */
	private static final class CleanUpThread extends Thread {
		
		private final PlugIn mPlugIn;
		private final Context mContext;
		
		CleanUpThread(PlugIn plugIn, Context context) {
			mPlugIn = plugIn;
			mContext = context;
		}
		
		@Override
		public void run() {
			try {
				mPlugIn.cleanUp(mContext);
			} catch (Throwable e) {
			}
		}
		
	}
	
	/**
	 * Runs setUp off the caller's thread after a fresh install, swallowing every Throwable so
	 * plug-in failures stay contained.
	 */
	private static final class SetUpThread extends Thread {
		
		private final PlugIn mPlugIn;
		private final Context mContext;
		
		SetUpThread(PlugIn plugIn, Context context) {
			mPlugIn = plugIn;
			mContext = context;
		}
		
		@Override
		public void run() {
			try {
				mPlugIn.setUp(mContext);
			} catch (Throwable e) {
			}
		}
		
	}
	
}
