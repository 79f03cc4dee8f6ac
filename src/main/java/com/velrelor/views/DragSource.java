package com.velrelor.views;

import android.view.View;

/**
 * A view that items can be dragged from, such as the grid of all plug-ins. The DragController
 * tells it where its item went.
 */
public interface DragSource {

	/**
	 * Called when the dragged item has been dropped.
	 * @param target the view that now shows the item, or null if it was dropped nowhere.
	 * @param success whether the drop took the item.
	 */
	void onDropCompleted(View target, boolean success);
}
