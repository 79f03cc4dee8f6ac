/*
 * Starts SettingsActivity through start, which idles the main looper so work posted during setup
 * has run, and taps preferences through click, which calls Preference.performClick with the screen
 * as a row tap does. Each test then checks effects through Robolectric shadows: the alarm and
 * notification managers for automatic changes, stored preferences, dialogs and toasts, the
 * wallpaper manager, a package removal broadcast, and the TapjoyConnect points balance. The change
 * interval is kept as a string of milliseconds in the SHARE_PREF_NAME file, while switches such as
 * auto_change_enable and filter_sexual live in the default preferences. openedFromSettings and
 * click are package-visible so other screen tests can open their activity as the settings screen
 * does.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.velrelor.data.WallpaperItem;
import com.velrelor.services.VelrelorService;
import com.velrelor.services.WallpaperSwitchingService;
import com.velrelor.views.CustomDialog;
import com.velrelor.views.NumPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The settings screen (SettingsActivity) and the automatic wallpaper change it drives. */
public class SettingsActivityTest extends AppTestCase {

	@Test
	public void autoChangeSchedulesChangesAndCancels() throws Exception {
		// 30 minutes is 1,800,000 ms, stored before the screen starts so the switch-on schedules
		// with it.
		storeInterval(30 * 60 * 1000L);
		Bundle cars = new Bundle();
		cars.putInt("category", 4);
		cars.putString("category_name", "Cars");
		// Makes category 4, "Cars", the source the switching service draws from.
		PattayaWallpaperSwitchingService.activeSource(app(), "category", cars);
		SettingsActivity settings = start().get();

		// Turns the setting on, which must schedule a repeating alarm at the stored interval.
		click(settings, "auto_change_enable");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(30 * 60 * 1000L, alarm.interval);

		// the alarm's start: a wallpaper of Cars (d50000, 37474f or 263238)
		Robolectric.buildService(PattayaWallpaperSwitchingService.class,
				shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
		// The service has been started with the alarm's saved intent, as the alarm would start it;
		// awaitChange waits up to 10000 ms for the new wallpaper.
		assertTrue(WallpaperSwitchingService.awaitChange(10000));
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertNotNull(wallpaper);
		// The alpha is forced to opaque so only the colour is compared with the three colours of
		// the Cars images.
		int pixel = wallpaper.getPixel(0, 0) | 0xff000000;
		assertTrue(pixel == Color.rgb(0xd5, 0, 0) || pixel == Color.rgb(0x37, 0x47, 0x4f) || pixel == Color.rgb(0x26, 0x32, 0x38));

		// The first tap shows an ongoing notification and the second removes it.
		click(settings, "auto_change_notification");
		Notification shown = notifications().getNotification(PattayaWallpaperSwitchingService.NOTIFICATION_ID);
		assertNotNull(shown);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		click(settings, "auto_change_notification");
		assertNull(notifications().getNotification(PattayaWallpaperSwitchingService.NOTIFICATION_ID));

		// Turning the setting off cancels the alarm and stores false.
		click(settings, "auto_change_enable");
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("auto_change_enable", true));
	}

	@Test
	public void intervalDialogStoresAndReschedules() {
		// 90 minutes is 5,400,000 ms, which the dialog shows as 1 hour 30 minutes.
		storeInterval(90 * 60 * 1000L);
		// Auto change is already on, so storing a new interval must also reschedule the alarm.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("auto_change_enable", true).commit();
		SettingsActivity settings = start().get();

		click(settings, "auto_change_frequency");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		NumPicker hour = dialog.findViewById(R.id.hour);
		NumPicker minute = dialog.findViewById(R.id.minute);
		assertEquals(1, hour.getCurrent());
		assertEquals(30, minute.getCurrent());

		// One hour increment gives 2:30, i.e. 150 minutes or 9,000,000 ms, stored as the string
		// "9000000" when button_left confirms.
		hour.findViewById(R.id.increment).performClick();
		dialog.findViewById(R.id.button_left).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("9000000", app().getSharedPreferences("SHARE_PREF_NAME", Context.MODE_PRIVATE)
				.getString("auto_change_frequency", null));
		assertEquals(150 * 60 * 1000L, shadowOf(alarms()).peekNextScheduledAlarm().interval);

		// Reopening shows the same dialog and pickers, now at 2 hours.
		click(settings, "auto_change_frequency");
		assertEquals(2, hour.getCurrent());
		minute.findViewById(R.id.decrement).performClick();
		// button_right closes without storing: the minute decrement is dropped and the alarm keeps
		// 150 minutes.
		dialog.findViewById(R.id.button_right).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(150 * 60 * 1000L, shadowOf(alarms()).peekNextScheduledAlarm().interval);

		click(settings, "auto_change_frequency");
		// The minute picker reads 30 again, so each opening reloads the stored value.
		assertEquals(30, minute.getCurrent());
		((EditText) hour.findViewById(R.id.timepicker_input)).setText("0");
		((EditText) minute.findViewById(R.id.timepicker_input)).setText("0");
		// 0 hours 0 minutes is refused with the interval_error toast; the dialog stays open and
		// the stored value is unchanged.
		dialog.findViewById(R.id.button_left).performClick();
		assertEquals(app().getString(R.string.interval_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("9000000", app().getSharedPreferences("SHARE_PREF_NAME", Context.MODE_PRIVATE)
				.getString("auto_change_frequency", null));
	}

	@Test
	public void dialogRowListenerGetsTheDialogItCanDismiss() {
		// The listener gets the dialog as its first argument, so a row tap can dismiss it.
		CustomDialog dialog = new CustomDialog.Builder(start().get())
				.setListItems(new String[] {"A", "B"}, (d, which) -> d.dismiss()).create();
		dialog.show();
		ListView list = dialog.findViewById(R.id.list_main);
		// populateItems creates the list's row views so performItemClick has a row to tap.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void familyFilterLeavesOutFlaggedWallpapers() {
		SettingsActivity settings = start().get();
		click(settings, "filter_sexual");

		List<Long> ids = new ArrayList<Long>();
		// The fetch runs after the switch is turned on, so 1001 comes back and the flagged 1028 is
		// left out.
		for (WallpaperItem item : VelrelorService.getInstance().retrieveWallpapers("recent", 1, 1, 60)) {
			ids.add(item.getId());
		}
		assertTrue(ids.contains(1001L));
		assertFalse(ids.contains(1028L));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("filter_sexual", false));
	}

	/** Robolectric has no wallpaper service: the current wallpaper is the bitmap last set. */
	@Implements(WallpaperManager.class)
	public static class CurrentWallpaperShadow extends ShadowWallpaperManager {
		@Implementation
		protected Drawable getDrawable() {
			// Null when no bitmap has been set.
			Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
			return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
		}
	}

	@Test
	@Config(shadows = CurrentWallpaperShadow.class)
	public void savesCurrentWallpaperAsJpeg() throws Exception {
		// A 40x30 blue bitmap as the current wallpaper; the saved file must keep these dimensions.
		Bitmap current = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		current.eraseColor(Color.BLUE);
		WallpaperManager.getInstance(app()).setBitmap(current);
		SettingsActivity settings = start().get();

		click(settings, "auto_change_save_current_wallpaper");
		// Saving runs in the background, and its notification marks the end.
		waitFor(() -> notifications().getAllNotifications().size() > 0);
		Notification saved = notifications().getAllNotifications().get(0);
		assertEquals(app().getText(R.string.notification_title_save_wallpaper),
				saved.extras.getCharSequence(Notification.EXTRA_TITLE));

		// Exactly one .jpg file must be in WALLPAPER_PATH.
		File[] files = new File(PattayaApplication.WALLPAPER_PATH).listFiles((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, files.length);
		byte[] head = Files.readAllBytes(files[0].toPath());
		// JPEG files start with the bytes FF D8.
		assertTrue("not a JPEG", (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the dimensions, without decoding the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(files[0].getPath(), options);
		assertEquals(40, options.outWidth);
		assertEquals(30, options.outHeight);
	}

	@Test
	public void plugInEntriesFollowInstallsAndRemovals() {
		SettingsActivity settings = start().get();
		PreferenceCategory plugIns = (PreferenceCategory) settings.findPreference("plug-ins");
		// The category is empty until a plug-in is installed.
		assertEquals(0, plugIns.getPreferenceCount());

		StartHomeScreen.installExamplePlugIn();
		// The open screen picks up the install without being restarted.
		assertEquals(1, plugIns.getPreferenceCount());
		Preference entry = plugIns.getPreference(0);
		assertEquals("Example Plug-in", entry.getTitle().toString());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, entry.getIntent().getAction());
		// The entry opens the application details screen for the plug-in's package URI.
		assertEquals("com.example.velrelorplugin", entry.getIntent().getData().getSchemeSpecificPart());

		shadowOf(app().getPackageManager()).removePackage("com.example.velrelorplugin");
		// The package is removed and the removal is broadcast by hand; idling the looper delivers
		// it to the screen.
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.velrelorplugin")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, plugIns.getPreferenceCount());
	}

	@Test
	public void pointsCheckOnResumeShowsNothing() {
		// AsyncTasks run inline, so the points check started on resume finishes before the
		// assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<SettingsActivity> controller = start();
		assertEquals(0, points());
		assertNull(ShadowToast.getLatestToast());

		// points given elsewhere are spent at the next check
		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(10, null);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, points());
		assertNull(ShadowToast.getLatestToast());
	}

	/**
	 * Reads the balance through the callback; the result stays -1 when the callback reports
	 * failure or does not run before getTapPoints returns.
	 */
	private static int points() {
		final int[] result = { -1 };
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
			public void getUpdatePoints(String currency, int points) {
				result[0] = points;
			}

			public void getUpdatePointsFailed(String error) {
			}
		});
		return result[0];
	}

	private static ActivityController<SettingsActivity> start() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The intent the settings screen starts when its row of the key is tapped. */
	static Intent openedFromSettings(String key) {
		// Used by other screen tests to get the launch intent of the screen behind a settings row.
		SettingsActivity settings = start().get();
		click(settings, key);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertNotNull(key + " opened nothing", intent);
		return intent;
	}

	/** What a tap on the preference's row runs. */
	static void click(PreferenceActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		// performClick(PreferenceScreen) is not public, so it is called by reflection.
		ReflectionHelpers.callInstanceMethod(preference, "performClick",
				ClassParameter.from(PreferenceScreen.class, activity.getPreferenceScreen()));
		// Idles the looper so work posted by the click has run before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The interval is stored as a decimal string of milliseconds, e.g. "1800000".
	 */
	private static void storeInterval(long millis) {
		app().getSharedPreferences("SHARE_PREF_NAME", Context.MODE_PRIVATE).edit()
				.putString("auto_change_frequency", Long.toString(millis)).commit();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Returns the shadow, so callers can read notifications by id or all at once.
	 */
	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
