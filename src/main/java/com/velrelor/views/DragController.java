/*
 * Finishes a drag in a single call instead of tracking motion. startDrag turns a PlugInProxy
 * payload into a home-screen shortcut through the HomeActivity given at construction, then reports
 * the outcome to the DragSource.
 */
package com.velrelor.views;

import android.view.View;

import com.velrelor.plugin.PlugInProxy;
import com.velrelor.wallpapers.hd.HomeActivity;

/**
 * Drags items onto the home screen. The home screen makes one for itself; a long press on a
 * plug-in in the drawer starts a drag that drops the plug-in as a shortcut into a free cell of the
 * page shown.
 */
public class DragController {

	/** The dragged item is moved from its source. */
	public static final int DRAG_ACTION_MOVE = 0;

	/** A copy of the dragged item is dropped; the source keeps its own. */
	public static final int DRAG_ACTION_COPY = 1;

	private final HomeActivity mHome;

	public DragController(HomeActivity home) {
		mHome = home;
	}

	/**
	 * Starts a drag and drops the item at once.
	 * @param v the view the drag starts from.
	 * @param source the source told of the result through onDropCompleted.
	 * @param dragInfo the dragged item: a PlugInProxy becomes a shortcut on the page shown.
	 * @param dragAction DRAG_ACTION_MOVE or DRAG_ACTION_COPY.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		// Any payload that is not a PlugInProxy leaves this null, so the drop is reported as
		// failed.
		View target = null;
		if (dragInfo instanceof PlugInProxy) {
			target = mHome.addShortcut((PlugInProxy) dragInfo);
		}
		if (source != null) {
			// Success depends only on whether addShortcut returned a view, so a null return from
			// it is reported the same as a payload that was never placed.
			source.onDropCompleted(target, target != null);
		}
	}
}
