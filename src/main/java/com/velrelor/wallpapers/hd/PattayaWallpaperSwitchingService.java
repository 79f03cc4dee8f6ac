/*
 * Runs the automatic wallpaper change through AlarmManager and an ongoing notification. schedule
 * cancels any earlier alarm, then sets a repeating RTC alarm whose PendingIntent starts this
 * service with ACTION_CHANGE_WALLPAPER. cancel can remove that alarm because getChangeIntent
 * always builds an equal intent with request code 0. The inherited WallpaperSwitchingService does
 * the change and calls onWallpaperChanged, which refreshes the notification when both auto_change
 * settings are on. activeSource stores the source through the inherited saveToPreferences.
 */
package com.velrelor.wallpapers.hd;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velrelor.services.WallpaperSwitchingService;

/**
 * The automatic wallpaper change of the application: a repeating alarm starts this service, which
 * sets the next wallpaper of the active source; an ongoing notification shows while it is on.
 */
public class PattayaWallpaperSwitchingService extends WallpaperSwitchingService {

	public static final String ACTION_CHANGE_WALLPAPER = "com.velrelor.wallpapers.hd.action.CHANGE_WALLPAPER";

	static final String NOTIFICATION_CHANNEL_ID = "auto_change";

	static final int NOTIFICATION_ID = 0x5c4a;

	/**
	 * Each call yields a PendingIntent the system treats as the same one (same component, action
	 * and request code), which is what lets cancel find the alarm that schedule set.
	 */
	private static PendingIntent getChangeIntent(Context context) {
		final Intent intent = new Intent(context, PattayaWallpaperSwitchingService.class);
		intent.setAction(ACTION_CHANGE_WALLPAPER);
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Starts the automatic change: the wallpaper changes every intervalMs, the first time one
	 * interval from now. Shows the notification when the settings ask for it.
	 */
	public static void schedule(Context context, long intervalMs) {
		// Only positive intervals are taken; e.g. the default 3600000 gives a first change one
		// hour from now and then one every hour.
		if (intervalMs <= 0) throw new IllegalArgumentException("intervalMs must be positive.");
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final PendingIntent operation = getChangeIntent(context);
		// Cancelling first replaces any running schedule, so calling schedule again restarts the
		// countdown from now.
		alarmManager.cancel(operation);
		// RTC does not wake the device, so an alarm that falls due while it sleeps is delivered at
		// the next wake-up; from API 19 repeating alarms are inexact.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + intervalMs, intervalMs, operation);
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_change_notification", false)) {
			showNotification(context, false);
		}
	}

	/**
	 * Stops the automatic change and hides its notification.
	 */
	public static void cancel(Context context) {
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getChangeIntent(context));
		cancelNotification(context);
	}

	/**
	 * Shows (or updates) the ongoing notification of the automatic change; tapping it opens the
	 * settings.
	 * @param changed True right after a change: the notification then tells that the wallpaper
	 * was changed.
	 */
	public static void showNotification(Context context, boolean changed) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		// Notification channels exist from Android O; creating a channel whose id already exists
		// changes nothing, so this is safe to run on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					context.getString(R.string.notification_service), NotificationManager.IMPORTANCE_LOW);
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		final Intent intent = new Intent(context, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Ongoing, so the user cannot swipe it away; only cancelNotification removes it.
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getText(R.string.notification_title))
				.setContentText(context.getText(R.string.notification_text))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setWhen(System.currentTimeMillis());
		// The ticker text appears only after an actual change; the call from schedule shows the
		// notification without it.
		if (changed) {
			builder.setTicker(context.getText(R.string.notification_ticker_text));
		}
		// The fixed id makes each call replace the earlier notification rather than add a second
		// one.
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancelNotification(Context context) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Makes the given source the one the next changes take their wallpapers from.
	 * @param source "category", "default", "random", "local" or "extranal".
	 * @param extras "category" and "category_name"; "directorys"; or "package" and "class".
	 */
	public static void activeSource(Context context, String source, Bundle extras) {
		// Only the stored source changes; the alarm set by schedule is left as it is.
		saveToPreferences(context, source, extras);
	}

	@Override
	protected void onWallpaperChanged(boolean changed) {
		final Context context = getApplicationContext();
		// Both settings are read on every change, so turning either one off stops the refresh
		// without rescheduling; when changed is false the notification is left untouched.
		if (changed
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_change_enable", false)
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_change_notification", false)) {
			showNotification(context, true);
		}
	}
}
