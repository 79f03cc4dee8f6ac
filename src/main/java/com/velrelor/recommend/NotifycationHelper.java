package com.velrelor.recommend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velrelor.wallpapers.hd.R;

public class NotifycationHelper {

    /**
     * A resource id is reused as the notification id; show and cancel must use the same value.
     */
    private final static int NOTIFYCATION_ID = R.string.easy_battery_notification_title;

    public static void showDailyWallpaperNotifycation(Context context) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = new Notification(R.drawable.icon, context.getString(R.string.easy_battery_notification_message), System.currentTimeMillis());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, EasyBatteryRemmendActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, context.getString(R.string.easy_battery_notification_title), context.getString(R.string.easy_battery_notification_message),
                contentIntent);
        // Replaces all flags: tapping removes it, but "clear all" does not.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
        // The fixed id replaces an already shown notification instead of adding another.
        mNotificationManager.notify(NOTIFYCATION_ID, notification);
    }

    public static void cancelDailyWallpaperNotifycation(Context context) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFYCATION_ID);
    }

}
