/*
 * Tracks a press on a HUD button and runs its action when the finger lifts over it. While it is
 * pressed, getImage returns the pressed drawable instead of the normal one. generate puts a
 * visible button into both the blended list and the hit-test list. The touch handler returns true
 * for every event, so the button keeps the whole gesture once it takes the down.
 */
package com.velrelor.wallpapers.layer;

import android.view.MotionEvent;

/**
 * A HUD button with a normal and a pressed image that runs its action when tapped (released
 * over it).
 */
public final class ImageButton extends Layer {
	private int mImage;
	private int mPressedImage;
	private Runnable mAction;
	private boolean mPressed;

	public ImageButton() {
	}

	public void setImages(int normalRes, int pressedRes) {
		mImage = normalRes;
		mPressedImage = pressedRes;
	}

	/**
	 * The drawable shown now: the pressed one while a finger is down on the button.
	 */
	public int getImage() {
		return mPressed ? mPressedImage : mImage;
	}

	public void setAction(Runnable action) {
		mAction = action;
	}

	public Runnable getAction() {
		return mAction;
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
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPressed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging off the button unpresses it and dragging back presses it again, so the
			// image follows the finger.
			mPressed = containsPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			// The action runs only when the finger stayed pressed and also lifted inside the
			// bounds; a button hidden during the gesture also skips it.
			final boolean run = mPressed && containsPoint(event.getX(), event.getY());
			mPressed = false;
			if (run && mAction != null && !mHidden) {
				mAction.run();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPressed = false;
			break;
		}
		return true;
	}
}
