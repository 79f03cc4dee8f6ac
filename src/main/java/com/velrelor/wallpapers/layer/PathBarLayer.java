/*
 * Keeps the label as set and a copy cut to fit the bar's width, worked out again whenever the
 * label or the size changes. It is added only to the blended list, so it is never hit-tested.
 */
package com.velrelor.wallpapers.layer;

import com.velrelor.wallpapers.gallery.Gallery;

/**
 * The title bar at the top of the gallery: the name of the open set, or "i/N" in fullscreen. It
 * takes no touches.
 */
public final class PathBarLayer extends Layer {
	/** Width of one character of the label, in density units, for fitting it to the bar. */
	private static final float CHAR_WIDTH = 9f;

	private String mLabel = "";
	private String mDisplayedLabel = "";

	public PathBarLayer() {
	}

	public void changeLabel(String label) {
		// Null becomes the empty string, so recomputeComponents can always call length on the
		// label.
		mLabel = label == null ? "" : label;
		recomputeComponents();
	}

	/**
	 * The label as set.
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * The label as it fits the bar's width (cut with an ellipsis).
	 */
	public String getDisplayedLabel() {
		return mDisplayedLabel;
	}

	/**
	 * Fits the label to the bar's width again.
	 */
	public void recomputeComponents() {
		final String label = mLabel;
		final float density = Gallery.PIXEL_DENSITY > 0 ? Gallery.PIXEL_DENSITY : 1f;
		// For example, density 2 and width 180 allow 180 / 18 = 10 characters, so a 14-character
		// label becomes its first 9 characters plus the ellipsis, 10 in all.
		final int maxChars = (int) (mWidth / (CHAR_WIDTH * density));
		// Before the first setSize the width is 0, so the label is shown whole instead of as a
		// lone ellipsis.
		if (mWidth <= 0 || label.length() <= maxChars) {
			mDisplayedLabel = label;
		} else if (maxChars <= 1) {
			mDisplayedLabel = "\u2026";
		} else {
			mDisplayedLabel = label.substring(0, maxChars - 1) + "\u2026";
		}
	}

	@Override
	protected void onSizeChanged() {
		recomputeComponents();
	}

	@Override
	public void generate(RenderView view, RenderView.Lists lists) {
		if (!mHidden) {
			lists.blendedList.add(this);
		}
	}
}
