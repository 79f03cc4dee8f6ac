/*
 * Builds and posts the notifications of one download under one fixed id. update shows the progress
 * in an ongoing notification on a low-importance channel, finish replaces it under the same id
 * with a message that can be dismissed, and cancel removes it. When no NotificationManager can be
 * had, every method does nothing.
 */
package com.velrelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.velrelor.wallpapers.hd.R;

/**
 * The ongoing notification that shows a download's progress (layout
 * status_bar_ongoing_event_progress_bar), and the one that tells how it ended.
 */
final class ProgressNotification {
	/**
	 * The first instance that finds the channel missing creates it; low importance keeps the
	 * frequent progress updates silent.
	 */
	private static final String CHANNEL_ID = "velrelor_downloads";
	private static final String CHANNEL_NAME = "Downloads";

	private final Context mContext;
	private final NotificationManager mManager;
	private final int mId;
	private final String mTitle;
	private final PendingIntent mIntent;
	/**
	 * Starts at a value that no caller passes, so the first update is always shown.
	 */
	private int mLastPercent = Integer.MIN_VALUE;

	ProgressNotification(Context context, int id, String title, PendingIntent intent) {
		mContext = context;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mId = id;
		mTitle = title;
		mIntent = intent;
		if (mManager != null && mManager.getNotificationChannel(CHANNEL_ID) == null) {
			mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	/**
	 * Shows the progress, 0 to 100, or -1 while it is not known. Repeated values are skipped.
	 */
	void update(int percent, String text) {
		// Only the percent is compared, so a new text with an unchanged percent is not shown: with
		// 200 items, "3/200" maps to the same 1% as "2/200" and is skipped.
		if (mManager == null || percent == mLastPercent) {
			return;
		}
		mLastPercent = percent;
		final boolean indeterminate = percent < 0;
		final RemoteViews views = new RemoteViews(mContext.getPackageName(),
				R.layout.status_bar_ongoing_event_progress_bar);
		views.setImageViewResource(R.id.appIcon, R.drawable.icon);
		views.setTextViewText(R.id.title, mTitle);
		views.setTextViewText(R.id.progress_text, text);
		// For indeterminate progress the value passed is 0, and the bar ignores it.
		views.setProgressBar(R.id.progress_bar, 100, indeterminate ? 0 : percent, indeterminate);

		// The builder's own title, text and progress stand in wherever the custom layout is not
		// shown; only-alert-once keeps the later updates from alerting again.
		final Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(mTitle)
				.setContentText(text)
				.setProgress(100, indeterminate ? 0 : percent, indeterminate)
				.setCustomContentView(views)
				.setContentIntent(mIntent)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.build();
		mManager.notify(mId, notification);
	}

	/**
	 * Replaces the progress with a notification that tells how the download ended; tapping it
	 * sends the intent.
	 */
	void finish(String text) {
		if (mManager == null) {
			return;
		}
		// Not ongoing and auto-cancelled, so the user can swipe it away, and a tap removes it
		// after sending the intent.
		final Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(mTitle)
				.setContentText(text)
				.setTicker(text)
				.setContentIntent(mIntent)
				.setAutoCancel(true)
				.build();
		mManager.notify(mId, notification);
	}

	void cancel() {
		if (mManager != null) {
			mManager.cancel(mId);
		}
	}
}
