package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the wallpaper server stand-in, with the media provider stand-in
 * registered; the process-wide singletons that the program keeps are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static WallpaperServer sServer;

	@Before
	public void startServer() throws Exception {
		if (sServer == null) {
			sServer = WallpaperServer.start();
		}
		System.setProperty("velrelor.service.url", sServer.getBaseUrl());
		MediaProviderStub.register();
		// a worker thread of the last test may have pinned external storage to that test's folder
		ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_CACHE_DIR", null);
	}

	@After
	public void dropSingletons() {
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
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
