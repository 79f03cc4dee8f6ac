/*
 * Base for the gallery's layers: it holds a rectangle (mX, mY, mWidth, mHeight) and a hidden flag,
 * and gives hooks that do nothing by default. Subclasses override generate to enter the view's
 * lists, update to animate and onTouchEvent to take touches. setSize calls onSizeChanged so that a
 * subclass can lay itself out again.
 */
package com.velrelor.wallpapers.layer;

import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

/**
 * A part of the gallery screen kept by the RenderView: a rectangle with a hidden flag that
 * updates, puts itself into the view's lists and may take touches. The 3D drawing is not
 * rebuilt, so the render methods draw nothing.
 */
public abstract class Layer {
	protected float mX;
	protected float mY;
	protected float mWidth;
	protected float mHeight;
	protected boolean mHidden;

	public Layer() {
	}

	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}

	/**
	 * Calls onSizeChanged when the size really changes.
	 */
	public void setSize(float width, float height) {
		// The floats are compared exactly, so setting the same size again skips onSizeChanged and
		// repeated layout passes cost nothing.
		if (mWidth != width || mHeight != height) {
			mWidth = width;
			mHeight = height;
			onSizeChanged();
		}
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public void setHidden(boolean hidden) {
		mHidden = hidden;
	}

	protected void onSizeChanged() {
	}

	/**
	 * Advances animations by frameInterval seconds; true asks for another frame.
	 */
	public boolean update(RenderView view, float frameInterval) {
		return false;
	}

	public void renderOpaque(RenderView view, GL11 gl) {
	}

	public void renderBlended(RenderView view, GL11 gl) {
	}

	/**
	 * Adds this layer (and its children) to the lists it belongs in.
	 */
	public void generate(RenderView view, RenderView.Lists lists) {
	}

	public boolean containsPoint(float x, float y) {
		// Left and top edges are inclusive and right and bottom edges are exclusive, so a point on
		// the shared edge of two adjacent layers hits only one of them; a zero or negative size
		// contains no point.
		return x >= mX && y >= mY && x < mX + mWidth && y < mY + mHeight;
	}

	/**
	 * Returns true to take the touch; a layer that takes the down event gets the rest of it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
