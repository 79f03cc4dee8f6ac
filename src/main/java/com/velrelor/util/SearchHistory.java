/*
 * Holds one shared, newest-first list of search keywords, read from a JSON string in
 * SharedPreferences when the instance is built and written back by save. getInstance ties the
 * instance to Shared.getContext and rebuilds it, reloading from storage, when that context
 * changes. add saves at once; clear changes only memory until save is called.
 */
package com.velrelor.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The search keywords used so far, newest first, kept in the app's SharedPreferences so they
 * last across runs.
 */
public final class SearchHistory {

	private static final String TAG = SearchHistory.class.getSimpleName();

	private static final String PREFS_NAME = "search_history";
	private static final String KEY_KEYWORDS = "keywords";

	private static SearchHistory sInstance;

	/** Null when there is no application context yet: the history then lives in memory only. */
	private final Context mContext;

	private final ArrayList<String> mHistory = new ArrayList<String>();

	private SearchHistory(Context context) {
		mContext = context;
		load();
	}

	/**
	 * @return the history of the current application (Shared.init's context); it is loaded from
	 * the preferences the first time.
	 */
	public static synchronized SearchHistory getInstance() {
		final Context context = Shared.getContext();
		// E.g. after Shared.init with a new context, the old instance and any unsaved entries are
		// replaced by what that context's preferences hold.
		if (sInstance == null || sInstance.mContext != context) {
			sInstance = new SearchHistory(context);
		}
		return sInstance;
	}

	/**
	 * @return the live list, newest first. Adapters may wrap it; after add or clear they need
	 * notifyDataSetChanged.
	 */
	public List<String> getHistory() {
		return mHistory;
	}

	/**
	 * Puts keyword at the front; an equal earlier entry is dropped, so each keyword is listed
	 * once. Null or blank keywords are ignored. The history is saved.
	 */
	public void add(String keyword) {
		if (StringUtil.isNullOrWhitespaces(keyword)) {
			return;
		}
		// Matching uses equals, so "Cat" and "cat" stay separate; e.g. [b, a] plus a gives [a, b].
		mHistory.remove(keyword);
		mHistory.add(0, keyword);
		save();
	}

	/**
	 * Empties the history; save() keeps it empty across runs.
	 */
	public void clear() {
		mHistory.clear();
	}

	/**
	 * Writes the history to the preferences.
	 */
	public void save() {
		if (mContext == null) {
			return;
		}
		final JSONArray array = new JSONArray();
		for (String keyword : mHistory) {
			array.put(keyword);
		}
		// apply writes to disk in the background; the in-memory list is already current.
		getPreferences().edit().putString(KEY_KEYWORDS, array.toString()).apply();
	}

	private void load() {
		if (mContext == null) {
			return;
		}
		final String stored = getPreferences().getString(KEY_KEYWORDS, null);
		if (stored == null) {
			return;
		}
		try {
			// Malformed JSON throws here before anything is added, leaving the history empty.
			final JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				final String keyword = array.optString(i, null);
				// Blank and repeated stored entries are skipped, keeping the first, newest copy.
				if (!StringUtil.isNullOrWhitespaces(keyword) && !mHistory.contains(keyword)) {
					mHistory.add(keyword);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Stored search history is unreadable: %s", e);
		}
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
