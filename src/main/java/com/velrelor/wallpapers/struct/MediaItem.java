/*
 * A plain record of one image or video: public fields filled in by a DataSource, a media type
 * taken from the MIME prefix, and a string form that is the caption or the id.
 */
package com.velrelor.wallpapers.struct;

/**
 * One wallpaper or image of a MediaSet. Online items keep their links in the Uri fields, saved
 * items their content Uri and file path.
 */
public final class MediaItem {
	public static final int MEDIA_TYPE_IMAGE = 0;
	public static final int MEDIA_TYPE_VIDEO = 1;

	public long mId;
	public String mEditUri;
	public String mMimeType;
	public String mThumbnailUri;
	public String mScreennailUri;
	public String mContentUri;
	public String mCaption;
	public String mWeblink;
	public String mDescription;
	public String mFilePath;
	public long mDateTakenInMs;
	public double mLatitude;
	public double mLongitude;
	public float mRotation;
	/**
	 * Set by MediaFeed.addItemToMediaSet. MediaBucketList groups selected items by this link.
	 */
	public MediaSet mParentMediaSet;

	public MediaItem() {
	}

	/**
	 * Video for a "video/" MIME type, otherwise image (a missing type counts as image).
	 */
	public int getMediaType() {
		final String mimeType = mMimeType;
		// The match is case-sensitive, so a type of "Video/mp4" counts as an image.
		if (mimeType != null && mimeType.startsWith("video/")) {
			return MEDIA_TYPE_VIDEO;
		}
		return MEDIA_TYPE_IMAGE;
	}

	@Override
	public String toString() {
		return mCaption != null ? mCaption : String.valueOf(mId);
	}
}
