/*
 * Holds one category's fixed fields, read from a JSON object or a Parcel and written back in a
 * fixed order. Two comparator factories give every subclass the same sort rules. The icon is never
 * fetched here: its file path is derived from the subclass scope and the id, and the file is
 * decoded lazily and kept after the first successful decode.
 */
package com.velrelor.data;

import android.graphics.drawable.Drawable;
import android.os.Parcel;

import com.velrelor.services.CacheManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Comparator;

/**
 * A category of the wallpaper service: its id, name, popularity and the address of its icon. The
 * icon is downloaded by VelrelorService into the category icon cache, named after the scope and
 * the id, so a category read back from a cache finds its icon again.
 */
public abstract class AbstractCategory {
	private final long mId;
	private final String mName;
	private final int mPopularity;
	private final String mIconUrl;
	private Drawable mIcon;

	/** Most popular first; equal popularity by name. */
	protected static <T extends AbstractCategory> Comparator<T> popularityComparator() {
		return new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				// Higher popularity sorts first: 12 against 5 gives -1, so the 12 comes ahead.
				// Only equal counts fall through to the case-blind name order.
				if (a.getPopularity() != b.getPopularity()) {
					return a.getPopularity() > b.getPopularity() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
	}

	/** A to Z, ignoring case. */
	protected static <T extends AbstractCategory> Comparator<T> nameComparator() {
		return new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
	}

	protected AbstractCategory(long id, String name, int popularity, String iconUrl) {
		mId = id;
		mName = name;
		mPopularity = popularity;
		mIconUrl = iconUrl;
	}

	/**
	 * The id and name are required and throw JSONException when absent. A missing popularity
	 * becomes 0 and a missing icon a null address.
	 */
	protected AbstractCategory(JSONObject json) throws JSONException {
		this(json.getLong("id"), json.getString("name"), json.optInt("popularity", 0),
				json.optString("icon", null));
	}

	/**
	 * Reads long, string, int, string, the order writeFields writes them. Changing one side alone
	 * shifts every later field.
	 */
	protected AbstractCategory(Parcel in) {
		mId = in.readLong();
		mName = in.readString();
		mPopularity = in.readInt();
		mIconUrl = in.readString();
	}

	/**
	 * Writes the fields in the order the Parcel constructor reads them.
	 */
	protected void writeFields(Parcel out) {
		out.writeLong(mId);
		out.writeString(mName);
		out.writeInt(mPopularity);
		out.writeString(mIconUrl);
	}

	/**
	 * "wallpaper" or "album": keeps the icon files of the two kinds apart.
	 */
	protected abstract String getScope();

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getPopularity() {
		return mPopularity;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	/**
	 * The file the icon is downloaded into.
	 */
	public File getIconFile() {
		// getVelrelorTempDir creates the temp folder if needed, but this icon subfolder is not
		// created here. Scope "album" and id 7 give "album_7.png".
		final File dir = new File(CacheManager.getInstance().getVelrelorTempDir(), "images/category_icons");
		return new File(dir, getScope() + "_" + mId + ".png");
	}

	/**
	 * The icon decoded from the downloaded file, or null while it is not downloaded.
	 */
	public Drawable getIcon() {
		// A missing file or a failed decode leaves mIcon null, so the next call tries the file
		// again. Once decoded, the drawable is reused even if the file later changes.
		if (mIcon == null) {
			final File file = getIconFile();
			if (file.isFile()) {
				try {
					mIcon = Drawable.createFromPath(file.getPath());
				} catch (Throwable t) {
					mIcon = null;
				}
			}
		}
		return mIcon;
	}

	@Override
	public String toString() {
		return mName;
	}
}
