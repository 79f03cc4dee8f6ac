/*
 * Category of wallpapers. Fields, sorting and icon lookup come from AbstractCategory; this class
 * fixes the icon scope "wallpaper" and implements Parcelable through writeFields and the Parcel
 * constructor.
 */
package com.velrelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Comparator;

/**
 * A category of wallpapers.
 */
public class WallpaperCategory extends AbstractCategory implements Parcelable {

	/** Most popular first; equal popularity by name. */
	public static final Comparator<WallpaperCategory> POPULARITY_COMPARATOR = popularityComparator();

	/** A to Z, ignoring case. */
	public static final Comparator<WallpaperCategory> NAME_COMPARATOR = nameComparator();

	/**
	 * Rebuilds instances through the private Parcel constructor, the reverse of writeToParcel.
	 */
	public static final Parcelable.Creator<WallpaperCategory> CREATOR = new Parcelable.Creator<WallpaperCategory>() {
		@Override
		public WallpaperCategory createFromParcel(Parcel in) {
			return new WallpaperCategory(in);
		}

		@Override
		public WallpaperCategory[] newArray(int size) {
			return new WallpaperCategory[size];
		}
	};

	public WallpaperCategory(long id, String name, int popularity, String iconUrl) {
		super(id, name, popularity, iconUrl);
	}

	public WallpaperCategory(JSONObject json) throws JSONException {
		super(json);
	}

	private WallpaperCategory(Parcel in) {
		super(in);
	}

	@Override
	protected String getScope() {
		// Prefixes the icon file, so category 7 uses "wallpaper_7.png" and does not clash with
		// album category 7.
		return "wallpaper";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		writeFields(out);
	}
}
