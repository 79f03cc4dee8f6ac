/*
 * Set of hooks with empty defaults: a subclass overrides only the steps its DataSource needs, and
 * each step reaches the HUD through mHudLayer, the HudLayer given at construction.
 */
package com.velrelor.wallpapers.layer;

/**
 * Fills the HUD's menu bars for one DataSource and keeps them in step with the grid. HudLayer
 * makes one for each DataSource and calls onBuildMenus first.
 */
public abstract class MenuBuilder {
	protected HudLayer mHudLayer;

	public MenuBuilder(HudLayer hudLayer) {
		mHudLayer = hudLayer;
	}

	/** Builds the menus and sets them on the HUD's bars. */
	public void onBuildMenus() {
	}

	/** Picks the bottom bar's menus as selection mode starts. */
	public void onEnterSelectionMode() {
	}

	/** Adjusts the bottom bar after the selection changed. */
	public void onComputeBottomMenu() {
	}

	/** Shows and hides the bars and buttons for the HUD's mode and the grid's state. */
	public void onUpdateViews() {
	}

	public void onGridLayerStateChanged() {
	}
}
