/*
 * Keeps a layer tree's per-frame lists and drives its animation, though the view draws nothing
 * itself. requestRender can be called from any thread: off the main thread it posts itself back,
 * and on it marks the lists dirty and posts one frame. That frame regenerates the lists from the
 * root layer when they are dirty, calls update on every layer in the update list with the seconds
 * since the last frame, and posts itself again every 16 ms while any update returns true. Touch
 * handling regenerates the lists on each down event and walks the hit-test list backwards.
 */
package com.velrelor.wallpapers.layer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The gallery's view. The 3D renderer is not rebuilt: this is a plain View that draws nothing but
 * keeps the layers' lists, generated from the root layer when a render is asked for, runs their
 * update on the main thread while any asks for more frames, and hands a touch to the topmost
 * layer under it that takes it.
 */
public final class RenderView extends View {
	/** Delay between update passes while layers animate, about 60 frames a second. */
	private static final long FRAME_DELAY_MS = 16;

	/**
	 * The layers of one frame, in the order their generate put them.
	 */
	public static final class Lists {
		public final ArrayList<Layer> opaqueList = new ArrayList<Layer>();
		public final ArrayList<Layer> blendedList = new ArrayList<Layer>();
		/**
		 * Walked from the end by onTouchEvent, so the layer that generate added last is asked
		 * first.
		 */
		public final ArrayList<Layer> hitTestList = new ArrayList<Layer>();
		/**
		 * Every layer here gets update each frame, and any one returning true keeps frames coming.
		 */
		public final ArrayList<Layer> updateList = new ArrayList<Layer>();

		/**
		 * Called before every generate, so the lists hold only the layers of the new frame.
		 */
		void clear() {
			opaqueList.clear();
			blendedList.clear();
			hitTestList.clear();
			updateList.clear();
		}
	}

	/**
	 * Bound to the main looper, so frames and forwarded render requests both run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Lists mLists = new Lists();
	private Layer mRootLayer;
	/**
	 * Starts true, so the first frame generates the lists even if requestRender was never called.
	 */
	private boolean mListsDirty = true;
	/**
	 * Keeps mFrame from being posted twice. It is cleared at the start of each frame and on
	 * detach.
	 */
	private boolean mFrameScheduled;
	/**
	 * Uptime of the previous frame. A value of 0 means no frame has run since animation last
	 * stopped, so the next frame gets an interval of 0.
	 */
	private long mLastFrameTime;
	private Layer mTouchTarget;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			// Cleared first, so a requestRender made inside an update can post the next frame.
			mFrameScheduled = false;
			final long now = SystemClock.uptimeMillis();
			// Example: frames at 1000 and 1016 ms give an interval of 0.016 seconds, and the first
			// frame after a pause gives 0.
			final float frameInterval = (mLastFrameTime == 0) ? 0f
					: (now - mLastFrameTime) / 1000f;
			mLastFrameTime = now;
			if (mListsDirty) {
				regenerate();
			}
			boolean more = false;
			// Copied, so changes to the update list made during an update do not disturb this
			// loop.
			final ArrayList<Layer> updateList = new ArrayList<Layer>(mLists.updateList);
			for (int i = 0, n = updateList.size(); i < n; ++i) {
				// Uses |= rather than ||, so every layer is updated even after one has asked for
				// more frames.
				more |= updateList.get(i).update(RenderView.this, frameInterval);
			}
			invalidate();
			if (more) {
				scheduleFrame(FRAME_DELAY_MS);
			} else {
				// Reset, so the first frame of the next animation does not count the idle gap as
				// elapsed time.
				mLastFrameTime = 0;
			}
		}
	};

	/**
	 * requestRender posts this from other threads. Because it is one shared instance,
	 * removeCallbacks can drop it on detach.
	 */
	private final Runnable mRequestRender = new Runnable() {
		@Override
		public void run() {
			requestRender();
		}
	};

	public RenderView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		setFocusable(true);
	}

	public void setRootLayer(Layer layer) {
		mRootLayer = layer;
		// A view not yet laid out has width 0. In that case onSizeChanged sets the size later.
		if (layer != null && getWidth() > 0) {
			layer.setSize(getWidth(), getHeight());
		}
		requestRender();
	}

	public Layer getRootLayer() {
		return mRootLayer;
	}

	/**
	 * The lists of the last generated frame.
	 */
	public Lists getLists() {
		return mLists;
	}

	/**
	 * Asks for a frame: the lists are generated again and the layers updated on the main thread.
	 * Any thread may call it.
	 */
	public void requestRender() {
		// Other threads only post here, so the flag change and scheduling below run on the main
		// thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(mRequestRender);
			return;
		}
		mListsDirty = true;
		// A delay of 0 runs the frame on the next loop. If a 16 ms animation frame is already
		// pending, this request rides on it and does not move it earlier.
		scheduleFrame(0);
		invalidate();
	}

	/**
	 * At most one frame is pending at a time. A call made while one waits is dropped, whatever its
	 * delay.
	 */
	private void scheduleFrame(long delay) {
		if (!mFrameScheduled) {
			mFrameScheduled = true;
			mHandler.postDelayed(mFrame, delay);
		}
	}

	private void regenerate() {
		// Cleared before generate, so a requestRender made during generate marks the lists dirty
		// again.
		mListsDirty = false;
		mLists.clear();
		if (mRootLayer != null) {
			mRootLayer.generate(this, mLists);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mRootLayer != null) {
			mRootLayer.setSize(w, h);
		}
		requestRender();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Both runnables are dropped so no frame runs on a detached view. mFrameScheduled must be
		// reset as well, or scheduleFrame would never post again after the view is reattached.
		mHandler.removeCallbacks(mFrame);
		mHandler.removeCallbacks(mRequestRender);
		mFrameScheduled = false;
		super.onDetachedFromWindow();
	}

	/**
	 * A down event goes to the topmost shown layer under it that takes it, and the rest of the
	 * gesture to the same layer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Regenerated now, so the hit test sees the current tree rather than the lists of an
			// earlier frame.
			regenerate();
			mTouchTarget = null;
			final float x = event.getX();
			final float y = event.getY();
			// Copied, because a layer's onTouchEvent may change the lists.
			final ArrayList<Layer> hitTestList = new ArrayList<Layer>(mLists.hitTestList);
			for (int i = hitTestList.size() - 1; i >= 0; --i) {
				final Layer layer = hitTestList.get(i);
				// Only shown layers are asked. A layer that contains the point but returns false
				// passes the down to the next layer below.
				if (!layer.isHidden() && layer.containsPoint(x, y) && layer.onTouchEvent(event)) {
					mTouchTarget = layer;
					break;
				}
			}
		} else if (mTouchTarget != null) {
			// Moves and the end of the gesture go to the layer that took the down, even outside
			// its bounds. With no such layer they are dropped.
			mTouchTarget.onTouchEvent(event);
		}
		// Cleared after delivery, so the up or cancel still reaches the target.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouchTarget = null;
		}
		requestRender();
		// Always true, so this view keeps getting the gesture even when no layer took the down.
		return true;
	}
}
