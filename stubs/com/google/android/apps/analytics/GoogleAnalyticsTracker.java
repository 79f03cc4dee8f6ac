/*
 * Plain stand-in for the Google Analytics SDK (old GoogleAnalyticsTracker API): nothing is sent
 * anywhere. The tracker keeps every event and page view it is given, in order, so tests can read
 * them: getEvents() holds "category/action/label/value" entries, getPageViews() the page names.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker sInstance;

	private final List<String> mEvents = new ArrayList<String>();
	private final List<String> mPageViews = new ArrayList<String>();

	private boolean mStarted;
	private int mDispatchedEvents;
	private int mDispatchedPageViews;

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	/**
	 * Starts tracking for an account; hits are dispatched only by dispatch().
	 */
	public synchronized void start(String accountId, Context context) {
		start(accountId, -1, context);
	}

	/**
	 * Starts tracking for an account; nothing is sent, so the interval
	 * (seconds) plays no part.
	 */
	public synchronized void start(String accountId, int dispatchPeriod, Context context) {
		// The account, interval and context are ignored and nothing is ever sent, unlike the SDK,
		// which sends hits to Google Analytics and, for a positive dispatchPeriod, does so on its
		// own every that many seconds.
		mStarted = true;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		mEvents.add(category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String pageUrl) {
		mPageViews.add(pageUrl);
	}

	/**
	 * Marks what was tracked so far as dispatched.
	 * @return false if the tracker is not started or there was nothing new.
	 */
	public synchronized boolean dispatch() {
		if (!mStarted) {
			return false;
		}
		final boolean any = mDispatchedEvents < mEvents.size()
				|| mDispatchedPageViews < mPageViews.size();
		mDispatchedEvents = mEvents.size();
		mDispatchedPageViews = mPageViews.size();
		return any;
	}

	public synchronized void stop() {
		mStarted = false;
	}

	/**
	 * @return a copy of the tracked events, "category/action/label/value" each.
	 */
	public synchronized List<String> getEvents() {
		return new ArrayList<String>(mEvents);
	}

	/**
	 * @return a copy of the tracked page views.
	 */
	public synchronized List<String> getPageViews() {
		return new ArrayList<String>(mPageViews);
	}
}
