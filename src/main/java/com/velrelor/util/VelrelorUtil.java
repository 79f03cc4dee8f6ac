/*
 * Posts and cancels one notification under a fixed ID, so each save replaces the previous one
 * rather than stacking. showSaveWallpaperNotification creates the channel on first use, builds a
 * PendingIntent that starts ShowSaveWallpaper with the saved path, and posts it;
 * cancelSaveWallpaperNotification removes it by the same ID.
 */
package com.velrelor.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velrelor.wallpapers.hd.R;
import com.velrelor.wallpapers.hd.ShowSaveWallpaper;

/**
 * The notification shown after a wallpaper has been saved. Tapping it opens the saved
 * wallpapers gallery on that file (through ShowSaveWallpaper, which also cancels it).
 */
public final class VelrelorUtil {

	/**
	 * Shared by show and cancel; both must use the same value for cancel to find the notification.
	 */
	private static final int SAVE_WALLPAPER_NOTIFICATION_ID = 0x5a7e;

	private static final String CHANNEL_SAVED_WALLPAPERS = "saved_wallpapers";

	private VelrelorUtil() {
	}

	/**
	 * @param savedPath the saved file, passed to ShowSaveWallpaper as the "path" extra.
	 * @param alert true to alert (ticker) each time; false to update the notification quietly
	 * if it is already shown.
	 */
	public static void showSaveWallpaperNotification(Context context, String savedPath,
			boolean alert) {
		final NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		// The channel persists once created, so this runs only the first time; its visible name
		// comes from the btn_saved_wallpapers string.
		if (nm.getNotificationChannel(CHANNEL_SAVED_WALLPAPERS) == null) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_SAVED_WALLPAPERS,
					context.getString(R.string.btn_saved_wallpapers),
					NotificationManager.IMPORTANCE_DEFAULT));
		}

		final Intent intent = new Intent(context, ShowSaveWallpaper.class);
		intent.putExtra("path", savedPath);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// "path" extra, so a tap opens the newest saved file; FLAG_IMMUTABLE keeps the intent from
		// being filled in by others.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		final Notification notification = new Notification.Builder(context, CHANNEL_SAVED_WALLPAPERS)
				.setSmallIcon(R.drawable.icon)
				.setTicker(context.getText(R.string.notification_ticker_text_save_wallpaper))
				.setContentTitle(context.getText(R.string.notification_title_save_wallpaper))
				.setContentText(context.getText(R.string.notification_text_save_wallpaper))
				.setContentIntent(contentIntent)
				.setOnlyAlertOnce(!alert)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.build();
		nm.notify(SAVE_WALLPAPER_NOTIFICATION_ID, notification);
	}

	public static void cancelSaveWallpaperNotification(Context context) {
		final NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(SAVE_WALLPAPER_NOTIFICATION_ID);
		}
	}
}
