/*
 * A layer that stores the feed, size and padding flag it is handed plus a date format for the
 * locale, and adds itself to the blended list when shown.
 */
package com.velrelor.wallpapers.layer;

import android.content.Context;
import android.text.format.DateFormat;

import com.velrelor.wallpapers.struct.MediaFeed;

/**
 * The date strip at the bottom of the grid. It keeps the feed and the item count it was given and
 * the date format of the current locale; the data sources here keep it hidden.
 */
public final class TimeBar extends Layer {
	private MediaFeed mFeed;
	private int mSize;
	private boolean mHappyWithThesePadding;
	private java.text.DateFormat mDateFormat;

	public TimeBar(Context context) {
		regenerateStringsForContext(context);
	}

	/**
	 * Takes the date format from the context's locale.
	 */
	public void regenerateStringsForContext(Context context) {
		// The format is taken once and kept, so call this again after a locale change.
		mDateFormat = DateFormat.getMediumDateFormat(context);
	}

	public void setFeed(MediaFeed feed, int size, boolean happyWithThesePadding) {
		mFeed = feed;
		mSize = size;
		mHappyWithThesePadding = happyWithThesePadding;
	}

	@Override
	public void generate(RenderView view, RenderView.Lists lists) {
		// The bar never goes into the hit-test or update lists, so it takes no touch and gets no
		// update. When hidden it is left out of the frame entirely.
		if (!mHidden) {
			lists.blendedList.add(this);
		}
	}
}
