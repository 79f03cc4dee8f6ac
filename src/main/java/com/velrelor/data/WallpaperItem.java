/*
 * Carries one wallpaper's service data between screens, as a Parcel or in serialized form, and
 * maps it to its cached image file by id. The two counters are the only mutable state.
 * increaseDownloads and increaseSets each raise the local count and send one report to the
 * tracker, so every call both changes this object and reports an event.
 */
package com.velrelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrelor.services.CacheManager;
import com.velrelor.services.FlikierTracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;

/**
 * A wallpaper of the wallpaper service: title, description, the addresses of its thumbnail, its
 * full image and its web page, and its counters.
 */
public class WallpaperItem implements Parcelable, Serializable {
	private static final long serialVersionUID = -3470268713604713524L;

	public static final Parcelable.Creator<WallpaperItem> CREATOR = new Parcelable.Creator<WallpaperItem>() {
		@Override
		public WallpaperItem createFromParcel(Parcel in) {
			return new WallpaperItem(in);
		}

		@Override
		public WallpaperItem[] newArray(int size) {
			return new WallpaperItem[size];
		}
	};

	private final long mId;
	private final String mTitle;
	private final String mDescription;
	private final String mThumbnailUrl;
	private final String mWallpaperUrl;
	private final String mOrdinaryImageUrl;
	private final int mCategoryId;
	private int mDownloads;
	private int mSets;

	/**
	 * "id", "thumbnail" and "image" are required and throw JSONException when absent. Title and
	 * description default to "" and the web page to null; category and both counters default to 0.
	 */
	public WallpaperItem(JSONObject json) throws JSONException {
		mId = json.getLong("id");
		mTitle = json.optString("title", "");
		mDescription = json.optString("description", "");
		mThumbnailUrl = json.getString("thumbnail");
		mWallpaperUrl = json.getString("image");
		mOrdinaryImageUrl = json.optString("link", null);
		mCategoryId = json.optInt("category", 0);
		mDownloads = json.optInt("downloads", 0);
		mSets = json.optInt("sets", 0);
	}

	/**
	 * Reads exactly in the order writeToParcel writes: one long, five strings, three ints. The
	 * counters travel too, so local increments survive the trip.
	 */
	private WallpaperItem(Parcel in) {
		mId = in.readLong();
		mTitle = in.readString();
		mDescription = in.readString();
		mThumbnailUrl = in.readString();
		mWallpaperUrl = in.readString();
		mOrdinaryImageUrl = in.readString();
		mCategoryId = in.readInt();
		mDownloads = in.readInt();
		mSets = in.readInt();
	}

	public long getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public String getWallpaperUrl() {
		return mWallpaperUrl;
	}

	/**
	 * The wallpaper's web page.
	 */
	public String getOrdinaryImageUrl() {
		return mOrdinaryImageUrl;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public int getDownloads() {
		return mDownloads;
	}

	public int getSets() {
		return mSets;
	}

	/**
	 * The file in the wallpaper cache that holds this wallpaper's image.
	 */
	public File getWallpaperFile() {
		// The cache file is named by the decimal id, so id 42 gives "42". The call creates the
		// cache folder if it is missing.
		return new File(CacheManager.getInstance().getWallpaperCacheDirectory(), String.valueOf(mId));
	}

	/**
	 * Counts a download here and on the server.
	 */
	public void increaseDownloads() {
		// Each call counts one event, so calling it twice for one download also reports it twice.
		mDownloads++;
		FlikierTracker.downloadWallpaper((int) mId);
	}

	/**
	 * Counts a use as wallpaper here and on the server.
	 */
	public void increaseSets() {
		mSets++;
		FlikierTracker.setAsWallpaper((int) mId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must match the Parcel constructor's order field for field.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mId);
		out.writeString(mTitle);
		out.writeString(mDescription);
		out.writeString(mThumbnailUrl);
		out.writeString(mWallpaperUrl);
		out.writeString(mOrdinaryImageUrl);
		out.writeInt(mCategoryId);
		out.writeInt(mDownloads);
		out.writeInt(mSets);
	}

	@Override
	public String toString() {
		return mTitle;
	}
}
