/*
 * Tests the saved-wallpapers gallery by writing real JPEGs into the saved wallpaper path, a saved
 * album folder and one folder outside it. It then opens Gallery under Robolectric and drives its
 * grid and HUD as a user would: taps open a set and an item, a selecting tap plus the selection
 * menu deletes, and the fullscreen menu sets, rotates or shares. The feed loads asynchronously, so
 * loaded waits until every set holds its expected count before any test looks at it. Results are
 * checked on disk, in MediaStore rows queried by bucket id, in EXIF tags, toasts, dialog shadows
 * and started intents.
 */
package com.velrelor.wallpapers.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velrelor.services.CacheManager;
import com.velrelor.wallpapers.gallery.Gallery;
import com.velrelor.wallpapers.hd.AppTestCase;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.hd.ShowSaveWallpaper;
import com.velrelor.wallpapers.layer.GridLayer;
import com.velrelor.wallpapers.layer.HudLayer;
import com.velrelor.wallpapers.struct.MediaFeed;
import com.velrelor.wallpapers.struct.MediaItem;
import com.velrelor.wallpapers.struct.MediaSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The saved wallpapers gallery: the folders under the wallpaper path and their HUD actions. */
public class SavedWallpaperDataSourceTest extends AppTestCase {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private File mSunset;
	private File mForest;
	private File mAlbumFolder;
	private File mOutside;

	/** Two saved wallpapers, a saved album of one and a picture outside the wallpaper path. */
	@Before
	public void saveWallpapers() throws Exception {
		// Sunset and Forest share the root saved folder, so they form one set of two; the album
		// folder forms a second set of one.
		final File saved = new File(PattayaApplication.WALLPAPER_PATH);
		mSunset = jpeg(new File(saved, "Sunset.jpg"), 64, 48, 0xff7043);
		mForest = jpeg(new File(saved, "Forest.jpg"), 64, 48, 0x2e7d32);
		mAlbumFolder = CacheManager.getInstance().getSavedAlbumDirectory("Winter Peaks");
		jpeg(new File(mAlbumFolder, "Snowy Mountain.jpg"), 32, 24, 0xffffff);
		// The Pictures folder sits outside the wallpaper path, so it must never become a set.
		mOutside = jpeg(new File(Environment.getExternalStorageDirectory(), "Pictures/Outside.jpg"), 32, 24, 0);
	}

	private static File jpeg(File file, int width, int height, int rgb) throws Exception {
		// Parent folders are created first, because the album and Pictures folders may not exist
		// yet and the writer does not create them.
		file.getParentFile().mkdirs();
		// An RGB image without alpha, filled with one colour; assertTrue below fails if ImageIO
		// returns false because no writer was found.
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		assertTrue(ImageIO.write(image, "jpg", file));
		return file;
	}

	/** The saved gallery as the home screen's Saved Wallpapers shortcut opens it. */
	private Gallery openSaved() {
		final Intent intent = new Intent(mApp, Gallery.class);
		intent.setAction(Gallery.ACTION_VIEW_SAVED_WALLPAPERS);
		// NEW_TASK, as an intent started from outside an activity must carry.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return loaded(intent);
	}

	private Gallery loaded(Intent intent) {
		// setup takes the activity through create, start and resume before the wait begins.
		final Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
		// Waits for two conditions: the sets have been loaded, and every set holds all its items.
		waitFor(() -> gallery.getFeed().hasLoadedSets() && allLoaded(gallery.getFeed()));
		return gallery;
	}

	private static boolean allLoaded(MediaFeed feed) {
		for (MediaSet set : feed.getMediaSets()) {
			// An empty set, or one still filling (fewer items than expected), counts as not
			// loaded; a folder with no images would keep this wait from ending.
			if (set.getNumItems() == 0 || set.getNumItems() != set.getNumExpectedItems()) {
				return false;
			}
		}
		// An empty feed also counts as not loaded, so the wait never ends on a feed that has no
		// sets yet.
		return feed.getNumMediaSets() > 0;
	}

	private static MediaSet set(Gallery gallery, File folder) {
		// Sets are looked up by the bucket id the data source derives from the folder path; a
		// folder without a set gives null, which the first test relies on.
		return gallery.getFeed().getMediaSet(SavedWallpaperDataSource.getBucketId(folder.getPath()));
	}

	private static int indexOf(MediaSet set, File file) {
		for (int i = 0; i < set.getNumItems(); i++) {
			// Items are matched by exact file path; -1 means the file is not in the set.
			if (file.getPath().equals(set.getItem(i).mFilePath)) {
				return i;
			}
		}
		return -1;
	}

	/** Opens the folder's set in the grid (state 1). */
	private static MediaSet open(Gallery gallery, File folder) {
		final MediaSet set = set(gallery, folder);
		// The set's position in the feed is its position in the album view; false is a plain tap
		// that opens it, while the delete tests pass true to select instead.
		gallery.getGridLayer().tapGesture(gallery.getFeed().getMediaSets().indexOf(set), false);
		assertEquals(GridLayer.STATE_GRID_VIEW, gallery.getGridLayer().getState());
		return set;
	}

	/** Shows the saved file fullscreen and gives the HUD. */
	private static HudLayer fullscreen(Gallery gallery, File file) {
		final MediaSet set = open(gallery, file.getParentFile());
		// A plain tap on an item in grid view opens it fullscreen; the next line checks that the
		// right file is current.
		gallery.getGridLayer().tapGesture(indexOf(set, file), false);
		assertEquals(file.getPath(), gallery.getGridLayer().getCurrentItem().mFilePath);
		return gallery.getGridLayer().getHud();
	}

	private int providerOrientation(MediaItem item) {
		// Only ORIENTATION is projected, so column 0 is the orientation in degrees.
		final Cursor cursor = mApp.getContentResolver().query(Uri.parse(item.mContentUri),
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		try {
			// Asserts that the item's content URI still has a provider row before reading it.
			assertTrue(cursor.moveToFirst());
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	private int providerRows(File folder) {
		// Counts external image rows whose BUCKET_ID equals the folder's bucket id, passed as a
		// string argument.
		final Cursor cursor = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Images.ImageColumns.BUCKET_ID + "=?",
				new String[] { Integer.toString(SavedWallpaperDataSource.getBucketId(folder.getPath())) }, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	private void confirmDelete(Gallery gallery) {
		// Idling first lets the dialog be shown, so getLatestAlertDialog returns it and not an
		// earlier one.
		shadowOf(gallery.getMainLooper()).idle();
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that this is the delete confirmation before pressing its positive button.
		assertEquals(gallery.getString(R.string.confirm_delete), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void showsASetPerFolderUnderTheWallpaperPathOnly() {
		final Gallery gallery = openSaved();

		final List<String> names = new ArrayList<String>();
		for (MediaSet set : gallery.getFeed().getMediaSets()) {
			names.add(set.mName + ":" + set.getNumItems());
		}
		// The root folder shows as "Wallpapers" with two items and the album as "Winter Peaks"
		// with one; the Pictures folder adds no set.
		assertEquals("[Wallpapers:2, Winter Peaks:1]", names.toString());
		final MediaSet saved = set(gallery, mSunset.getParentFile());
		assertTrue(indexOf(saved, mSunset) >= 0 && indexOf(saved, mForest) >= 0);
		assertEquals(null, set(gallery, mOutside.getParentFile()));
	}

	@Test
	public void theSavedNotificationOpensTheGalleryOnTheFilesFolder() {
		final Intent tap = new Intent(mApp, ShowSaveWallpaper.class);
		// The notification extra is a file inside the album; ShowSaveWallpaper finishes at once
		// and starts the gallery with the intent read back below.
		tap.putExtra("path", new File(mAlbumFolder, "Snowy Mountain.jpg").getPath());
		final ShowSaveWallpaper show = Robolectric.buildActivity(ShowSaveWallpaper.class, tap).setup().get();
		assertTrue(show.isFinishing());

		final Intent started = shadowOf(show).getNextStartedActivity();
		final Gallery gallery = loaded(started);
		assertTrue(gallery.getDataSource() instanceof SavedWallpaperDataSource);
		// The gallery moves into grid view on its own, with the file's folder as the current set.
		waitFor(() -> gallery.getGridLayer().getState() == GridLayer.STATE_GRID_VIEW);
		assertEquals("Winter Peaks", gallery.getFeed().getCurrentSet().mName);
	}

	@Test
	public void deletingASelectedWallpaperRemovesItsRowAndFile() {
		final Gallery gallery = openSaved();
		final MediaSet set = open(gallery, mSunset.getParentFile());
		final GridLayer grid = gallery.getGridLayer();

		// true selects the item instead of opening it; selection menu entry 1 then asks for
		// delete, as the dialog check confirms.
		grid.tapGesture(indexOf(set, mSunset), true);
		grid.getHud().getSelectionMenuBottom().selectMenu(1);
		confirmDelete(gallery);

		// Waits for the file to be gone and for both counts to drop to one before checking the
		// title and provider rows.
		waitFor(() -> !mSunset.exists() && set.getNumItems() == 1 && set.getNumExpectedItems() == 1);
		assertEquals("Wallpapers (1)", set.mTitleString);
		assertEquals(1, providerRows(mSunset.getParentFile()));
		assertTrue(mForest.exists());
	}

	@Test
	public void deletingASelectedFolderRemovesAllItsWallpapers() {
		final Gallery gallery = openSaved();
		final GridLayer grid = gallery.getGridLayer();
		final MediaSet album = set(gallery, mAlbumFolder);

		// Selecting the set itself in the album view targets the whole folder.
		grid.tapGesture(gallery.getFeed().getMediaSets().indexOf(album), true);
		grid.getHud().getSelectionMenuBottom().selectMenu(1);
		confirmDelete(gallery);

		// The folder is left on disk but empty, since list() must not be null here, and the feed
		// drops to the one root set.
		waitFor(() -> gallery.getFeed().getNumMediaSets() == 1 && mAlbumFolder.list().length == 0);
		assertEquals(0, providerRows(mAlbumFolder));
		assertTrue(mSunset.exists() && mForest.exists());
	}

	@Test
	public void rotateStoresTheOrientationInTheProviderAndTheExifTag() throws Exception {
		final Gallery gallery = openSaved();
		final HudLayer hud = fullscreen(gallery, mForest);
		final MediaItem item = gallery.getGridLayer().getCurrentItem();

		// Menu 2 opens the rotate popup; the first rotation is stored as 90 degrees in the
		// provider and as ORIENTATION_ROTATE_90 in the file's EXIF.
		hud.getFullscreenMenu().selectMenu(2);
		hud.getFullscreenMenu().getPopupMenu().selectOption(2); // Rotate right
		assertEquals(90, providerOrientation(item));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(mForest.getPath())
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

		// Left twice from 90 wraps to 270.
		for (int i = 0; i < 2; i++) {
			hud.getFullscreenMenu().selectMenu(2);
			hud.getFullscreenMenu().getPopupMenu().selectOption(1); // Rotate left
		}
		// The first left turn gives 0 and the second goes below zero and comes back as 270, in
		// both the provider and EXIF.
		assertEquals(270, providerOrientation(item));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_270, new ExifInterface(mForest.getPath())
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
	}

	@Test
	public void setAsWallpaperSetsTheSavedImage() {
		final Gallery gallery = openSaved();
		// Entry 0 of the fullscreen menu sets the wallpaper asynchronously.
		fullscreen(gallery, mSunset).getFullscreenMenu().selectMenu(0);

		final String success = gallery.getString(R.string.set_as_wallpaper_success);
		final String failure = gallery.getString(R.string.set_as_wallpaper_failed);
		// Waiting for either toast lets a failure show up as a clear assertion below instead of a
		// timeout.
		waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast())
				|| failure.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(success, ShadowToast.getTextOfLatestToast());
		final Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(gallery))
				.getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(wallpaper);
		// 64 by 48 matches the Sunset file, so the image is set at its own size.
		assertEquals(64, wallpaper.getWidth());
		assertEquals(48, wallpaper.getHeight());
	}

	@Test
	public void shareSendsTheSavedImageAsAStream() throws Exception {
		final ComponentName viewer = new ComponentName("com.example.photos", "com.example.photos.Share");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(viewer);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		final Gallery gallery = openSaved();
		final HudLayer hud = fullscreen(gallery, mSunset);
		final MediaItem item = gallery.getGridLayer().getCurrentItem();

		hud.getFullscreenMenu().selectMenu(1);
		shadowOf(gallery.getMainLooper()).idle();
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// One entry confirms that only the registered activity matched; clicking it and idling
		// lets the send intent start.
		assertEquals(1, shadowOf(chooser).getAdapter().getCount());
		shadowOf(chooser).clickOnItem(0);
		shadowOf(gallery.getMainLooper()).idle();

		final Intent sent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(viewer, sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/jpeg", sent.getType());
		// The stream is the item's content URI, not a file path, and the read grant must be set so
		// the receiver can open it.
		assertEquals(Uri.parse(item.mContentUri), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0);
	}
}
