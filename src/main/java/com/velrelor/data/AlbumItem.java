/*
 * Holds an album's id, title and photo count. It is built from a service JSON object, or carried
 * between components in a Parcel.
 */
package com.velrelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album of the wallpaper service. Its wallpapers come from
 * VelrelorService.retrieveAlbumWallpapers.
 */
public class AlbumItem implements Parcelable {

	public static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator<AlbumItem>() {
		@Override
		public AlbumItem createFromParcel(Parcel in) {
			return new AlbumItem(in);
		}

		@Override
		public AlbumItem[] newArray(int size) {
			return new AlbumItem[size];
		}
	};

	private final long mId;
	private final String mTitle;
	private final int mPhotoCount;

	public AlbumItem(long id, String title, int photoCount) {
		mId = id;
		mTitle = title;
		mPhotoCount = photoCount;
	}

	public AlbumItem(JSONObject json) throws JSONException {
		// Only "id" is required and throws JSONException when absent. A missing title becomes ""
		// and a missing count 0.
		this(json.getLong("id"), json.optString("title", ""), json.optInt("count", 0));
	}

	/**
	 * Must read long, string, int in the order writeToParcel writes them. Reordering either side
	 * alone corrupts the fields that follow.
	 */
	private AlbumItem(Parcel in) {
		mId = in.readLong();
		mTitle = in.readString();
		mPhotoCount = in.readInt();
	}

	public long getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getPhotoCount() {
		return mPhotoCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mId);
		out.writeString(mTitle);
		out.writeInt(mPhotoCount);
	}

	@Override
	public String toString() {
		return mTitle;
	}
}
