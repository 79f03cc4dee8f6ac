/*
 * Category of albums. Fields, sorting and icon lookup all come from AbstractCategory; this class
 * only fixes the icon scope "album" and adds Parcelable support through writeFields and the Parcel
 * constructor.
 */
package com.velrelor.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Comparator;

/**
 * A category of albums.
 */
public class AlbumCategory extends AbstractCategory implements Parcelable {

	/** Most popular first; equal popularity by name. */
	public static final Comparator<AlbumCategory> POPULARITY_COMPARATOR = popularityComparator();

	/** A to Z, ignoring case. */
	public static final Comparator<AlbumCategory> NAME_COMPARATOR = nameComparator();

	/**
	 * Rebuilds an instance with the private Parcel constructor, which reads the fields in the
	 * order writeToParcel writes them through writeFields.
	 */
	public static final Parcelable.Creator<AlbumCategory> CREATOR = new Parcelable.Creator<AlbumCategory>() {
		@Override
		public AlbumCategory createFromParcel(Parcel in) {
			return new AlbumCategory(in);
		}

		@Override
		public AlbumCategory[] newArray(int size) {
			return new AlbumCategory[size];
		}
	};

	public AlbumCategory(long id, String name, int popularity, String iconUrl) {
		super(id, name, popularity, iconUrl);
	}

	public AlbumCategory(JSONObject json) throws JSONException {
		super(json);
	}

	private AlbumCategory(Parcel in) {
		super(in);
	}

	@Override
	protected String getScope() {
		// Prefixes the icon file name, so album category 7 uses "album_7.png" and never collides
		// with wallpaper category 7.
		return "album";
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
