/*
 * Wraps a plug-in instance together with its package, class and type, forwarding PlugIn calls to
 * it and giving fallbacks when no instance exists. One constructor loads a class through a given
 * class loader and lets PlugInManager build the instance; another builds an ActivityPlugIn around
 * an Intent; the copy constructor shares the same wrapped instance. Identity comes from getKey,
 * which equals and hashCode both use, and icons are cached in fields after the first successful
 * lookup. COMPARATOR sorts proxies by display name.
 */
package com.velrelor.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Comparator;

/**
 * Wrapper class for a PlugIn.
 * @see PlugIn
 */
public final class PlugInProxy implements PlugIn {
    /**
     * Shared comparator instance; it holds no state, so one object serves every sort.
     */
    public static final PlugInComparator COMPARATOR = new PlugInComparator();

    /**
     * Stays -1 until setShortcutId is called; it takes no part in getKey, so it does not affect
     * equality.
     */
    private long mShortcutId = -1;

    /**
     * Only stored here; it defaults to true.
     */
    private boolean mEnable = true;

    private final String   mPackageName;
    private String   mClassName;
    private Class<?> mClass;
    private ClassLoader mClassLoader;
    private final int      mPlugInType;
    private final PlugIn   mPlugIn;
    /**
     * True when a plug-in instance exists; the getters below return null, 0 or the package name
     * instead of forwarding when it is false.
     */
    private final boolean  mIsLoaded;
    /**
     * Icon caches, filled lazily by getPlugInIcon and getPlugInLargeIcon.
     */
    private Drawable       mIcon;
    private Drawable       mLargeIcon;

    /**
     * Loads the plug-in class with the given class loader and creates
     * the plug-in instance.
     */
    PlugInProxy(Context context, String packageName,
            ClassLoader classLoader, String className, int type)
        throws ClassNotFoundException {

    	mPackageName = packageName;
        mClassName = className;
        mClassLoader = classLoader;
        // A missing class throws ClassNotFoundException out of the constructor, so no proxy is
        // created for it.
        mClass = classLoader.loadClass(className);
        mPlugInType = type;
        mPlugIn = PlugInManager.createPlugIn(context, mClass, mPlugInType);
        // createPlugIn may yield null, in which case the proxy still exists but reports itself as
        // not loaded.
        mIsLoaded = mPlugIn != null;
    }

    /**
     * PlugIn proxy constructor which use the specific resource ID to
     * show application information.
     * @param context Context The Context.
     * @param intent Intent The intent to launch; without a component
     * the action and data string are used as the class name.
     * @param titleId (optional) The resource id of application title.
     * @param iconId (optional) The resource id of application icon.
     * @param largeIconId (optional) The resource id of the large icon.
     */
    PlugInProxy(Context context, Intent intent, int titleId, int iconId, int largeIconId) {
        // The package is always the hosting context's own package, whatever the intent targets.
        mPackageName = context.getPackageName();
        try {
            ComponentName cn = intent.getComponent();
            if(cn != null) {
                mClassName = cn.getClassName();
                // A failed load is swallowed below, leaving mClass null while mClassName keeps the
                // component's class name; mClassLoader is never set here, so getClassLoader
                // returns null for these proxies.
                mClass = context.getClassLoader().loadClass(mClassName);
            } else {
                // Example: action "a.VIEW" with no data gives the class name "a.VIEW/null", which
                // then feeds getKey.
                mClassName = String.format("%s/%s", intent.getAction(), intent.getDataString());
                mClass = null;
            }
        } catch(ClassNotFoundException e) {
        }
        // 6: activity plug-in
        mPlugInType = PlugInManager.PLUG_IN_INTENT;
        mPlugIn = new ActivityPlugIn(context, intent, titleId, iconId, largeIconId);
        mIsLoaded = mPlugIn != null;
    }

    /**
     * Copy constructor.
     * @param origPlugIn the PlugIn instance to copy.
     */
    public PlugInProxy(PlugInProxy origPlugIn) {
        if(origPlugIn == null) {
            throw new IllegalArgumentException("origPlugIn may not be null.");
        }
        // The copy shares the same PlugIn instance and cached icons; mShortcutId is not copied, so
        // the copy starts at -1.
        mPlugIn = origPlugIn.mPlugIn;
        mPlugInType = origPlugIn.mPlugInType;
        mClassLoader = origPlugIn.mClassLoader;
        mPackageName = origPlugIn.mPackageName;
        mClassName = origPlugIn.mClassName;
        mClass = origPlugIn.mClass;
        mIsLoaded = origPlugIn.mIsLoaded;
        mEnable = origPlugIn.mEnable;
        mIcon = origPlugIn.mIcon;
        mLargeIcon = origPlugIn.mLargeIcon;
    }

    public long getShortcutId() {
    	return mShortcutId;
    }

    public void setShortcutId(long id) {
    	mShortcutId = id;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    /**
     * Returns the wrapped PlugIn implementation to which this proxy
     * forwards all method calls.
     * @return PlugIn The wrapped PlugIn implementation.
     */
    public final PlugIn getPlugIn() {
    	return mPlugIn;
    }

    public final int getPlugInType() {
        return mPlugInType;
    }

    public final String getPackageName() {
        return mPackageName;
    }

    public final String getClassName() {
        return mClassName;
    }

    public final Class<?> getPlugInClass() {
        return mClass;
    }

    /**
     * {@inheritDoc}
     */
    public String getPlugInDescription() {
        return mIsLoaded ? mPlugIn.getPlugInDescription() : null;
    }

    /**
     * {@inheritDoc}
     */
    public String getPlugInName() {
        // Falls back to the package name so list rows and sorting still have a label when the
        // plug-in did not load.
        return mIsLoaded ? mPlugIn.getPlugInName() : mPackageName;
    }

    /**
     * {@inheritDoc}
     */
    public String getPlugInVersion() {
        return mIsLoaded ? mPlugIn.getPlugInVersion() : null;
    }

    /**
     * {@inheritDoc}
     */
    public int getPlugInVersionCode() {
        return mIsLoaded ? mPlugIn.getPlugInVersionCode() : 0;
    }

    /**
     * {@inheritDoc}
     */
    public Intent getPreferencesIntent() {
        return mIsLoaded ? mPlugIn.getPreferencesIntent() : null;
    }

    public boolean isLauncheable() {
        // False for license and wallpaper-set plug-ins, true for every other type.
        return PlugInManager.PLUG_IN_LICENSE != mPlugInType && PlugInManager.PLUG_IN_WALLPAPER_SET != mPlugInType;
    }

    public boolean isUninstallable() {
        boolean result = true;
        if(PlugInManager.PLUG_IN_INTENT == mPlugInType) {
            result = false;
        }
        return result;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public String getKey() {
        String result;
        // Non-intent plug-ins are keyed by package alone, so two proxies of one package compare
        // equal. Intent ones add class name and extras: package "p", class "c" and no extras give
        // "p/c"; with extras the Bundle's toString is appended inside braces.
        if(PlugInManager.PLUG_IN_INTENT != mPlugInType) {
            result = mPackageName;
        } else {
            // The cast relies on an intent-type proxy wrapping an ActivityPlugIn, as the Intent
            // constructor ensures.
            ActivityPlugIn activityPlugIn = (ActivityPlugIn) mPlugIn;
            Bundle extras = activityPlugIn.getIntent().getExtras();
            if(extras != null) {
                result = String.format("%s/%s:{%s}", mPackageName, mClassName, extras.toString());
            } else {
                result = String.format("%s/%s", mPackageName, mClassName);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     * @return String The plug-in name.
     */
    public String toString() {
        return getPlugInName();
    }

    public boolean equals(Object o) {
        boolean result = false;
        if(o != null) {
            if(this == o) {
                result = true;
            } else if(o instanceof PlugInProxy) {
                PlugInProxy another = (PlugInProxy) o;
                // Equality and hashCode both rest on getKey, keeping them consistent for hashed
                // collections.
                result = another.getKey().equals(getKey());
            }
        }
        return result;
    }

    public int hashCode() {
        return getKey().hashCode();
    }

    public boolean isEnabled() {
        return mEnable;
    }

    public void setEnabled(boolean enabled) {
        mEnable = enabled;
    }

    /**
     * {@inheritDoc}
     */
    public Drawable getPlugInIcon() {
        Drawable drawable = null;
        // Lookup order: cached icon, the plug-in's own icon, then one generated from its large
        // icon; only a non-null result is cached. Returns null when the plug-in is not loaded.
        if(mIsLoaded) {
            PlugIn plugIn = mPlugIn;
            drawable = mIcon;
            try {
                if(drawable == null) {
                    drawable = plugIn.getPlugInIcon();
                    if(drawable == null) {
                        Drawable largeIcon = plugIn.getPlugInLargeIcon();
                        drawable = PlugInManager.generateIcon(largeIcon);
                    }
                }
                if(drawable != null) {
                    mIcon = drawable;
                }
            } catch(Throwable t) {
                // If the plug-in throws, the large icon is fetched again and used, generated or as
                // is, without caching; drawable may already hold the cached icon, which then wins.
                Drawable largeIcon = plugIn.getPlugInLargeIcon();
                if(drawable == null) {
                    drawable = PlugInManager.generateIcon(largeIcon);
                }
                if(drawable == null) {
                    drawable = largeIcon;
                }
            }
        }
        return drawable;
    }

    /**
     * {@inheritDoc}
     */
    public Drawable getPlugInLargeIcon() {
        Drawable drawable = null;
        // Mirrors getPlugInIcon: cached large icon, the plug-in's large icon, then one generated
        // from its small icon, caching only a non-null result.
        if(mIsLoaded) {
            PlugIn plugIn = mPlugIn;
            drawable = mLargeIcon;
            try {
                if(drawable == null) {
                    drawable = plugIn.getPlugInLargeIcon();
                    if(drawable == null) {
                        Drawable icon = plugIn.getPlugInIcon();
                        drawable = PlugInManager.generateLargeIcon(icon);
                    }
                }
                if(drawable != null) {
                    mLargeIcon = drawable;
                }
            } catch(Throwable t) {
                Drawable icon = plugIn.getPlugInIcon();
                if(drawable == null) {
                    drawable = PlugInManager.generateLargeIcon(icon);
                }
                if(drawable == null) {
                    drawable = icon;
                }
            }
        }
        return drawable;
    }

    /**
     * {@inheritDoc}
     */
    public void cleanUp(Context context) {
        // Null-guarded so proxies whose instance failed to build can still be set up and cleaned
        // up without error.
        if(mPlugIn != null) {
            mPlugIn.cleanUp(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setUp(Context context) {
        if(mPlugIn != null) {
            mPlugIn.setUp(context);
        }
    }

    /**
     * Orders plug-ins by name, null first.
     */
    public static final class PlugInComparator implements Comparator<PlugInProxy> {
        public PlugInComparator() {
        }

        /**
         * Compares plug-ins by their names.
         * @param object1 first object to compare.
         * @param object2 second object to compare.
         * @return a negative rank result if o1 < o2, 0 if o1 == o2 and
         * a positive rank result if o1 > o2.
         */
        public int compare(PlugInProxy object1,
                PlugInProxy object2) {
            int result = 0;

            // Null proxies sort before non-null ones and two nulls compare equal.
            if(object1 == null && object2 == null) {
                result = 0;
            } else if(object1 == null && object2 != null) {
                result = -1;
            } else if(object1 != null && object2 == null) {
                result = 1;
            } else if(object1 != null && object2 != null) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; unloaded
                // proxies sort by package name because getPlugInName falls back to it.
                result = object1.getPlugInName().compareTo(object2.getPlugInName());
            }
            return result;
        }
    }
}
