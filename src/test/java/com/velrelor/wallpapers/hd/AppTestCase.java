/*
 * Base class for the app's Robolectric tests. One WallpaperServer is started lazily on the first
 * test of a class, reused by the rest of that class and stopped after it; the service URL property
 * is pointed at it before every test. MediaProviderStub is registered per test, and two static
 * singletons are cleared after each test so the next test's application builds them again. The
 * Environment shadow keeps external storage inside the running test's temp folder, and waitFor
 * lets subclasses block on work that worker threads finish while the main looper is drained.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.velrelor.plugin.PlugInManager;
import com.velrelor.recommend.EasyBatteryRecommendUtil;
import com.velrelor.stubs.MediaProviderStub;
import com.velrelor.stubs.WallpaperServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the wallpaper server stand-in, with the media provider stand-in
 * registered; the process-wide singletons that the program keeps are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.TestExternalStorage.class)
public abstract class AppTestCase {
	/**
	 * External storage is the running test's own folder at every call. Robolectric keeps it in a static from
	 * the first call on, and a worker thread that outlives a test could set that static to its folder before
	 * the next test's application is created, so that the application and the test saw two folders.
	 */
	@Implements(Environment.class)
	public static class TestExternalStorage extends ShadowEnvironment {
		/**
		 * Resolved on every call from RuntimeEnvironment's per-test temp directory.
		 * createIfNotExists makes the external-cache folder on first use, so callers can call
		 * mkdirs under it at once.
		 */
		@Implementation
		protected static File getExternalStorageDirectory() {
			return RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache").toFile();
		}
	}

	/**
	 * Static so that one server serves every test of a class; it is null between classes.
	 */
	protected static WallpaperServer sServer;

	@Before
	public void startServer() throws Exception {
		// Started only for the first test of a class. stopServer resets the field, so the next
		// class starts its own server.
		if (sServer == null) {
			sServer = WallpaperServer.start();
		}
		// Set before every test, so any value a previous test left in this property is overwritten
		// with the running server's address.
		System.setProperty("velrelor.service.url", sServer.getBaseUrl());
		MediaProviderStub.register();
	}

	@After
	public void dropSingletons() {
		// Cleared after each test so these statics never hand the instance built in the finished
		// test to the next one.
		ReflectionHelpers.setStaticField(EasyBatteryRecommendUtil.class, "mBatteryRecommendUtil", null);
		ReflectionHelpers.setStaticField(PlugInManager.class, "sInstance", null);
	}

	@AfterClass
	public static void stopServer() {
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
	}

	/** Runs the main looper and lets the worker threads go on until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Wall-clock deadline of 15 seconds. The condition is checked before the deadline, so a
		// condition that already holds returns without sleeping.
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the tasks that worker threads have posted to the main thread so far, which is
			// how their results reach listeners.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Short pause between polls, so worker threads can progress without a busy loop.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs whatever was posted during the same pass that made the condition
		// true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
