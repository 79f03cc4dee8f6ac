/*
 * Shows the options of one MenuBar entry as a column of fixed-height rows, sized and placed by
 * show from an anchor the bar gives. The owning MenuBar controls visibility: selectOption calls
 * the owner's close, which hides this layer and clears the bar's open index before the option's
 * action runs. Taps follow the same rule as the bar, so only a down and an up on the same row
 * select it. Sizes are in density units scaled by Gallery.PIXEL_DENSITY, which counts as 1 when it
 * is not positive.
 */
package com.velrelor.wallpapers.layer;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.velrelor.wallpapers.gallery.Gallery;

/**
 * The list of options a MenuBar entry opens, one row per option, next to the bar. A tap on a row
 * closes the popup and runs the option.
 */
public final class PopupMenu extends Layer {
	/** Row height and popup width, in density units. */
	private static final float ROW_HEIGHT = 48f;
	private static final float WIDTH = 200f;

	public static final class Option {
		public final String mTitle;
		public final Drawable mIcon;
		public final Runnable mAction;

		public Option(String title, Drawable icon, Runnable action) {
			mTitle = title;
			mIcon = icon;
			mAction = action;
		}

		@Override
		public String toString() {
			return mTitle;
		}
	}

	private final MenuBar mOwner;
	private Option[] mOptions = new Option[0];
	private int mPressedIndex = -1;

	PopupMenu(MenuBar owner) {
		mOwner = owner;
		// Starts hidden; only show makes it visible.
		mHidden = true;
	}

	/**
	 * Lays the options out around anchorX, above anchorY or below it.
	 */
	void show(Option[] options, float anchorX, float anchorY, boolean above, float maxWidth) {
		final float density = density();
		mOptions = options;
		// The popup is at most as wide as the bar, and x is then held between 0 and maxWidth -
		// width. For example, density 2 and a bar 300 wide give width min(400, 300) = 300, so x is
		// 0 wherever the anchor is.
		final float width = Math.min(WIDTH * density, maxWidth);
		final float height = options.length * ROW_HEIGHT * density;
		final float x = Math.max(0f, Math.min(anchorX - width / 2f, maxWidth - width));
		// Above puts the bottom of the last row at anchorY; below starts the first row at anchorY.
		setPosition(x, above ? anchorY - height : anchorY);
		setSize(width, height);
		mPressedIndex = -1;
		mHidden = false;
	}

	public Option[] getOptions() {
		return mOptions;
	}

	/**
	 * The middle of an option's row, where a tap selects it.
	 */
	public PointF getOptionCenter(int index) {
		final float rowHeight = ROW_HEIGHT * density();
		return new PointF(mX + mWidth / 2f, mY + (index + 0.5f) * rowHeight);
	}

	/**
	 * Closes the popup and runs the option, as a tap on its row does.
	 */
	public void selectOption(int index) {
		if (index < 0 || index >= mOptions.length) {
			return;
		}
		final Option option = mOptions[index];
		// The popup is closed before the action runs, so an action that opens another menu is not
		// undone by this close.
		mOwner.close();
		if (option != null && option.mAction != null) {
			option.mAction.run();
		}
	}

	private int indexAt(float y) {
		// For example, density 1 and mY 100 turn y 170 into 70 / 48, which truncates to row 1. A y
		// just above mY would also truncate to 0, so y >= mY is tested separately.
		final int index = (int) ((y - mY) / (ROW_HEIGHT * density()));
		return (y >= mY && index < mOptions.length) ? index : -1;
	}

	private static float density() {
		return Gallery.PIXEL_DENSITY > 0 ? Gallery.PIXEL_DENSITY : 1f;
	}

	@Override
	public void generate(RenderView view, RenderView.Lists lists) {
		if (!mHidden) {
			lists.blendedList.add(this);
			lists.hitTestList.add(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final boolean inside = containsPoint(event.getX(), event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPressedIndex = inside ? indexAt(event.getY()) : -1;
			break;
		case MotionEvent.ACTION_UP:
			final int index = inside ? indexAt(event.getY()) : -1;
			final int pressed = mPressedIndex;
			mPressedIndex = -1;
			if (index >= 0 && index == pressed) {
				selectOption(index);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPressedIndex = -1;
			break;
		}
		return true;
	}
}
