/*
 * Read-only description of a market add-on, built once from a service JSON object and never
 * changed afterwards.
 */
package com.velrelor.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An add-on offered by the wallpaper service: a plug-in package on the market.
 */
public class AddOnItem {
	private final String mTitle;
	private final String mDescription;
	private final String mPackageName;
	private final float mScore;
	private final String mIconUrl;
	private final int mVersionCode;

	public AddOnItem(JSONObject json) throws JSONException {
		// Only "package" is required and throws JSONException when absent. The title falls back to
		// the package name and the description to "". Score and version fall back to 0, and a
		// missing icon leaves the address null.
		mPackageName = json.getString("package");
		mTitle = json.optString("title", mPackageName);
		mDescription = json.optString("description", "");
		mScore = (float) json.optDouble("score", 0);
		mIconUrl = json.optString("icon", null);
		mVersionCode = json.optInt("version", 0);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPackageName() {
		return mPackageName;
	}

	/**
	 * The rating, 0 to 5.
	 */
	public float getScore() {
		return mScore;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	/**
	 * The version code on the market, to compare with the installed one.
	 */
	public int getVersionCode() {
		return mVersionCode;
	}

	@Override
	public String toString() {
		return mTitle;
	}
}
