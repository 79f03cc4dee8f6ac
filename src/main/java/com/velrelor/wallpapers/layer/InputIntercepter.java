/*
 * Hook that a DataSource can subclass to claim the grid's touch events first. The shared default
 * instance is created lazily on the first getDefault call and claims nothing, so every event still
 * reaches the grid.
 */
package com.velrelor.wallpapers.layer;

import android.view.MotionEvent;

/**
 * Lets a DataSource look at the grid's touches before the grid handles them. The default takes
 * none.
 */
public class InputIntercepter {
	private static InputIntercepter sDefault;

	public static InputIntercepter getDefault() {
		if (sDefault == null) {
			sDefault = new InputIntercepter();
		}
		return sDefault;
	}

	public InputIntercepter() {
	}

	/**
	 * Returns true when the touch is taken here and the grid must not handle it.
	 */
	public boolean onTouchEvent(GridLayer gridLayer, MotionEvent event) {
		return false;
	}
}
