/*
 * Keeps a spin angle that update advances by one full turn per second, wrapped into 0 to 360 with
 * %, and that reset sets back to zero.
 */
package com.velrelor.wallpapers.layer;

/**
 * The loading spinner of the HUD. Nothing is drawn, so there are no images to load: it counts as
 * loaded at once, and reset only restarts its spin.
 */
public final class LoadingLayer extends Layer {
	private float mRotation;

	public LoadingLayer() {
	}

	public boolean isLoaded() {
		return true;
	}

	public void reset() {
		mRotation = 0f;
	}

	@Override
	public boolean update(RenderView view, float frameInterval) {
		mRotation = (mRotation + 360f * frameInterval) % 360f;
		return false;
	}
}
