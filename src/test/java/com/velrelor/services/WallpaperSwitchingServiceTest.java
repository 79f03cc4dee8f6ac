/*
 * Tests which image each wallpaper change picks from the active source. A source is set through
 * PattayaWallpaperSwitchingService.activeSource by key: "category" with a category int, "local"
 * with no extras, and "extranal" with a package name. changeWallpaper is then called repeatedly.
 * The image it set is read back from Robolectric's WallpaperManager shadow and identified by its
 * top-left pixel colour or its width.
 */
package com.velrelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.velrelor.wallpapers.hd.AppTestCase;
import com.velrelor.wallpapers.hd.PattayaWallpaperSwitchingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Which wallpaper each change takes from the active source. */
public class WallpaperSwitchingServiceTest extends AppTestCase {

	/** Cars (category 4): 1014 (d50000), 1015 (37474f), 1016 (263238). */
	@Test
	public void categorySourceSetsOnlyWallpapersOfThatCategory() {
		Bundle cars = new Bundle();
		cars.putInt("category", 4);
		PattayaWallpaperSwitchingService.activeSource(app(), "category", cars);

		List<String> carColours = Arrays.asList("d50000", "37474f", "263238");
		for (int i = 0; i < 6; i++) {
			// Six changes, twice the number of car wallpapers, so a pick from outside the category
			// has repeated chances to show.
			assertTrue(WallpaperSwitchingService.changeWallpaper(app()));
			// The mask drops alpha and toHexString drops leading zeros, e.g. 0xff37474f gives
			// "37474f"; none of the expected strings starts with zero, so they compare as written.
			String colour = Integer.toHexString(wallpaper().getPixel(0, 0) & 0xffffff);
			assertTrue(colour, carColours.contains(colour));
		}
	}

	@Test
	public void savedFolderIsTakenInTurnWhenNoFolderIsPicked() throws IOException {
		File saved = CacheManager.getInstance().getSavedWallpaperDirectory();
		// The two files differ only in width, so the width of the set wallpaper tells which file
		// was used.
		writeImage(new File(saved, "a.png"), 10);
		writeImage(new File(saved, "b.jpg"), 20);
		PattayaWallpaperSwitchingService.activeSource(app(), "local", null);

		// The widths 10, 20, 10 expect a.png, then b.jpg, then a.png again: files are taken in
		// turn and the sequence wraps after the last.
		for (int width : new int[] { 10, 20, 10 }) {
			assertTrue(WallpaperSwitchingService.changeWallpaper(app()));
			assertEquals(width, wallpaper().getWidth());
		}
	}

	@Test
	public void missingPlugInChangesNothing() {
		Bundle gone = new Bundle();
		gone.putString("package", "com.example.removed");
		// The package is not installed, so the change must report false and leave no system
		// wallpaper set.
		PattayaWallpaperSwitchingService.activeSource(app(), "extranal", gone);

		assertFalse(WallpaperSwitchingService.changeWallpaper(app()));
		assertEquals(null, wallpaper());
	}

	private static void writeImage(File file, int width) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Format follows the extension; the quality of 90 matters only for JPEG, since
			// Bitmap.compress ignores it for PNG.
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static Bitmap wallpaper() {
		// Returns the bitmap the shadow recorded for the system wallpaper, or null when none was
		// set.
		return shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
