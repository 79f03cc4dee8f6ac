/*
 * Posts and removes the recommendation notification. Showing it creates the "recommend" channel,
 * wraps an intent for EasyBatteryRemmendActivity in a PendingIntent, and posts under a fixed id.
 * Cancelling uses the same id, so it removes what show posted.
 */
package com.velrelor.recommend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velrelor.wallpapers.hd.R;

public class NotifycationHelper {

    /**
     * Reuses a string resource id as the notification id, so a repeated show replaces the earlier
     * notification instead of adding another.
     */
    private final static int NOTIFYCATION_ID = R.string.easy_battery_notification_title;

    private final static String CHANNEL_ID = "recommend";

    public static void showDailyWallpaperNotifycation(Context context) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, EasyBatteryRemmendActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Creating a channel whose id already exists does not add a second channel, so every show
        // can make this call.
        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.easy_battery_notification_title), NotificationManager.IMPORTANCE_DEFAULT));
        final Notification notification = new Notification.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.icon)
                .setTicker(context.getString(R.string.easy_battery_notification_message)).setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.easy_battery_notification_title)).setContentText(context.getString(R.string.easy_battery_notification_message))
                .setContentIntent(contentIntent).build();
        // The assignment replaces any flags the builder set. Auto-cancel removes the notification
        // when it is tapped, and no-clear keeps it out of a clear-all.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFYCATION_ID, notification);
    }

    public static void cancelDailyWallpaperNotifycation(Context context) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFYCATION_ID);
    }

}
