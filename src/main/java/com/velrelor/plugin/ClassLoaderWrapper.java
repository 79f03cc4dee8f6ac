/*
 * Gives plug-in classes precedence over host classes of the same name. Anything the plug-in does
 * not define falls back to the host loader.
 */
package com.velrelor.plugin;

/**
 * Loads the plug-in's classes first, then the host application's.
 */
final class ClassLoaderWrapper extends ClassLoader {
	private final ClassLoader mPlugInLoader;
	private final ClassLoader mHostLoader;
	
	ClassLoaderWrapper(ClassLoader plugInLoader, ClassLoader hostLoader) {
		super(hostLoader);
		mPlugInLoader = plugInLoader;
		mHostLoader = hostLoader;
	}
	
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// With no plug-in loader, every class comes from the host loader.
		if(mPlugInLoader != null) {
			try {
				return mPlugInLoader.loadClass(name);
			} catch (ClassNotFoundException e) {
				// not a class of the plug-in: try the host's.
			}
		}
		return mHostLoader.loadClass(name);
	}
}
