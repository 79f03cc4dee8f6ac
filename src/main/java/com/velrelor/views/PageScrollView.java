/*
 * Pages a horizontal scroller into screen-wide slots. Children added to it are routed into one
 * inner horizontal LinearLayout, whose width is the page count times the screen width. Touch
 * release, fling, key and trackball input snap the scroll position to the nearest page boundary
 * through forceScrollTo, which moves to a page, records mPageIndex and notifies the PageListener.
 * The view keeps its own background drawable outside the normal View background and paints it in
 * onDraw, shifted in proportion to the scroll offset. init must run ensureParameters, then
 * ensureContentView, then updateWidth, since each step reads what the one before it set.
 */
package com.velrelor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.velrelor.services.VelrelorService;

public class PageScrollView extends HorizontalScrollView {
	/**
	 * Called from forceScrollTo with the target page on every snap or page change, even when the
	 * page is unchanged.
	 */
	public static interface PageListener {
		void onScrollToPage(int page);
	}

	private static final int TRANSITION_DURATION = 2000;
	static final int DEFAULT_SCREEN_WIDTH = 320;
	static final int DEFAULT_SCREEN_HEIGHT = 480;

	/**
	 * One reusable Rect per thread for reading drawable padding in setBackgroundDrawable, so no
	 * Rect is allocated per call.
	 */
	static final ThreadLocal<Rect> sThreadLocal = new ThreadLocal<Rect>();

	/**
	 * Three pages until setPageCount changes it; updateWidth multiplies it by mScreenWidth.
	 */
	private int mPageCount = 3;
	private int mPageIndex;
	/**
	 * Width of one page in pixels, taken from the default display. ensureParameters always sets
	 * mScreenHeight to FILL_PARENT, so pages fill the scroller's height.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private LinearLayout mContentView;
	private boolean mPageFirstShown;
	private PageListener mListener;
	// Used to draw background
	private Drawable mBackgroundDrawable;
	private int mBackgroundResource;

	public PageScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PageScrollView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Once the inner layout exists, children go into it as pages one screen wide and full height.
	 * During init, before it exists, calls fall through to the scroller itself.
	 */
	@Override
	public void addView(View child) {
		if (mContentView != null) {
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					mScreenWidth, mScreenHeight);
			mContentView.addView(child, params);
		} else {
			super.addView(child);
		}
	}

	/**
	 * adjustLayoutParameters changes the caller's params object in place before the child is
	 * added.
	 */
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (mContentView != null) {
			adjustLayoutParameters(params);
			mContentView.addView(child, params);
		} else {
			super.addView(child, params);
		}
	}

	@Override
	public void addView(View child, int index) {
		if (mContentView != null) {
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					mScreenWidth, mScreenHeight);
			mContentView.addView(child, index, params);
		} else {
			super.addView(child, index);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mContentView != null) {
			adjustLayoutParameters(params);
			mContentView.addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	/**
	 * Explicit sizes pass through unchanged, so such a child is not forced to page width.
	 */
	@Override
	public void addView(View child, int width, int height) {
		if (mContentView != null) {
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					width, height);
			mContentView.addView(child, params);
		} else {
			super.addView(child, width, height);
		}
	}

	public void setBackgroundColor(int color) {
		setBackgroundDrawable(new ColorDrawable(color));
	}

	/**
	 * The drawable is held in mBackgroundDrawable and painted by onDraw rather than installed as
	 * the View background; getBackground returns this field. This method clears
	 * mBackgroundResource, which is why setBackgroundResource stores its id only after calling it.
	 */
	public void setBackgroundDrawable(Drawable d) {
		if (d instanceof BitmapDrawable) {
			((BitmapDrawable) d)
					.setTargetDensity(VelrelorService.getInstance()
							.getDisplayMetrics());
		}

		boolean requestLayout = false;

		mBackgroundResource = 0;

		/*
		 * Regardless of whether we're setting a new background or not, we want
		 * to clear the previous drawable.
		 */
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setCallback(null);
			unscheduleDrawable(mBackgroundDrawable);
		}

		if (d != null) {
			Rect padding = sThreadLocal.get();
			if (padding == null) {
				padding = new Rect();
				sThreadLocal.set(padding);
			}
			// A drawable that reports padding, such as a nine-patch, replaces the view's padding.
			if (d.getPadding(padding)) {
				setPadding(padding.left, padding.top, padding.right,
						padding.bottom);
			}

			requestLayout = true;

			d.setCallback(this);
			if (d.isStateful()) {
				d.setState(getDrawableState());
			}
			// Visibility is synced so the drawable knows whether the view is shown.
			d.setVisible(getVisibility() == VISIBLE, false);
			mBackgroundDrawable = d;
		} else {
			mBackgroundDrawable = null;
			requestLayout = true;
		}

		if (requestLayout) {
			requestLayout();
		}

		invalidate();
	}

	/**
	 * Set the background to a given resource. The resource should refer to a
	 * Drawable object.
	 * 
	 * @param resid
	 *            The identifier of the resource.
	 * @attr ref android.R.styleable#View_background
	 */
	@Override
	public void setBackgroundResource(int resid) {
		// Setting the same nonzero id again does nothing; zero always clears the background.
		if (resid != 0 && resid == mBackgroundResource) {
			return;
		}

		Drawable d = null;
		if (resid != 0) {
			d = getResources().getDrawable(resid);
		}
		setBackgroundDrawable(d);

		// Must come after setBackgroundDrawable, which resets this field to 0.
		mBackgroundResource = resid;
	}

	/**
	 * Gets the background drawable
	 * 
	 * @return The drawable used as the background for this view, if any.
	 * @see #setBackgroundDrawable(Drawable)
	 * @attr ref android.R.styleable#View_background
	 */
	@Override
	public Drawable getBackground() {
		return mBackgroundDrawable;
	}

	public void setListener(PageListener listener) {
		this.mListener = listener;
	}

	/**
	 * After the base fling starts, adjustScroll snaps to the page nearest the current scroll
	 * position.
	 */
	@Override
	public void fling(int velocityX) {
		super.fling(velocityX);

		adjustScroll();
	}

	public int getPageCount() {
		return mPageCount;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	/**
	 * Returns null for an index with no child page; mContentView is set during construction.
	 */
	public View getPage(int index) {
		return mContentView.getChildAt(index);
	}

	public View getCurrentPage() {
		return getPage(mPageIndex);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Snapping runs on release, cancel or outside touches, before the base class processes the
		// event.
		if (MotionEvent.ACTION_UP == action
				|| MotionEvent.ACTION_CANCEL == action
				|| MotionEvent.ACTION_OUTSIDE == action) {
			adjustScroll();
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// After the base class scrolls for trackball input, updatePage snaps to the nearest page.
		boolean ret = super.onTrackballEvent(event);

		updatePage();

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = super.onKeyDown(keyCode, event);

		updatePage();

		return ret;
	}

	public void updatePage() {
		int x = getScrollX();
		// Rounds to the nearest page. With mScreenWidth 320, scrollX 500 gives 1.56 + 0.5 = 2.06,
		// so page 2. scrollX 450 gives 1.41 + 0.5 = 1.91, so page 1.
		int page = (int) (((float) x / mScreenWidth) + 0.5);
		mPageIndex = page;

		forceScrollTo(mPageIndex);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only the stored screen dimensions are refreshed here.
		super.onSizeChanged(w, h, oldw, oldh);
		ensureParameters(getContext());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Drawable background = mBackgroundDrawable;

		// Black is drawn first, then the background, then the scroller's own content, so any
		// uncovered areas show black.
		canvas.drawColor(Color.BLACK);

		if (background != null) {
			paintBackground(canvas, background);
		}

		super.onDraw(canvas);
	}

	private void paintBackground(Canvas canvas, Drawable background) {
		int w = mScreenWidth;
		int bgW = background.getIntrinsicWidth();
		int bgH = background.getIntrinsicHeight();

		int left, top, right, bottom;

		// Drawables with no intrinsic width report -1, such as the ColorDrawable from
		// setBackgroundColor, and these are stretched over the whole view.
		if (-1 == background.getIntrinsicWidth()) {
			// fill whole rectangle
			background.setBounds(0, 0, getWidth(), getHeight());
			background.draw(canvas);
		} else {
			// Get srcBg difference
			int bgDiff = bgW - w;
			int viewW = mContentView.getWidth();
			int convDiff = viewW - w;

			top = 0;
			bottom = bgH;

			// When the bitmap's extra width equals the content's extra width, the bitmap is drawn
			// at its own width from 0. Otherwise it moves bgDiff pixels across the content's
			// convDiff pixels of scroll. Example: screen 320, bitmap 640, three pages 960 gives
			// bgDiff 320, convDiff 640 and ratio 0.5. At scrollX 320, left is 160 and right 480,
			// then left becomes -160. The bounds (-160, 0, 480, bgH) keep the full 640 width while
			// shifting half as far as the pages.
			if (convDiff == bgDiff) {
				left = 0;
				right = bgW;
			} else {
				// Ratio
				float ratio = (float) bgDiff / (float) convDiff;

				// Get scroll offset in background bitmap
				left = (int) ((float) getScrollX() * ratio);
				right = bgW - left;

				left = -left;
			}

			background.setBounds(left, top, right, bottom);

			// onDraw's canvas is in scrolled content coordinates, so translating by the scroll
			// offset makes the bounds relative to the visible area. The translation is undone so
			// super.onDraw draws the children in place.
			canvas.translate(getScrollX(), getScrollY());
			background.draw(canvas);
			canvas.translate(-getScrollX(), -getScrollY());
		}
	}

	public void scrollToPage(int pageIndex) {
		// An out-of-range index throws. An index equal to the current page does nothing, so the
		// listener is not called either.
		if (pageIndex < 0 || pageIndex >= mPageCount) {
			throw new IllegalArgumentException(
					"pageIndex must between 0 and page count - 1");
		}

		if (mPageIndex != pageIndex) {
			forceScrollTo(pageIndex);
		}
	}

	/**
	 * Sets the number of pages.
	 * 
	 * @param pageCount
	 */
	public void setPageCount(int pageCount) {
		// Only the content width is recomputed; mPageIndex and existing children are left as they
		// are.
		mPageCount = pageCount;

		updateWidth();
	}

	public void setPageIndex(int pageIndex) {
		scrollToPage(pageIndex);
		// forceScrollTo already records the index when it scrolls. This assignment also covers the
		// case where scrollToPage skipped the scroll because the index was unchanged.
		mPageIndex = pageIndex;
	}

	protected void adjustLayoutParameters(ViewGroup.LayoutParams params) {
		// A FILL_PARENT width becomes one screen width, so each page fills exactly one slot. A
		// FILL_PARENT height becomes mScreenHeight, which is itself FILL_PARENT.
		if (params.width == ViewGroup.LayoutParams.FILL_PARENT) {
			params.width = mScreenWidth;
		}

		if (params.height == ViewGroup.LayoutParams.FILL_PARENT) {
			params.height = mScreenHeight;
		}
	}

	private void adjustScroll() {
		int x = getScrollX();
		int page = (int) (((float) x / mScreenWidth) + 0.5);
		forceScrollTo(page);
	}

	public void forceScrollTo(int page) {
		// The target x is page times screen width. The index is updated at once, while the smooth
		// scroll is still running. Unlike scrollToPage, this method does no range check.
		smoothScrollTo(page * mScreenWidth, 0);
		mPageIndex = page;

		if (mListener != null) {
			mListener.onScrollToPage(page);
		}
	}

	public void scrollToCurrentPage() {
		scrollToPage(mPageIndex);
	}

	private void ensureContentView(Context context) {
		if (null == mContentView) {
			// A new LinearLayout is horizontal by default, so pages line up left to right. It is
			// added through super.addView to bypass the routing overrides.
			LinearLayout layout = new LinearLayout(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			super.addView(layout, params);

			mContentView = layout;
		}
	}

	private void ensureParameters(Context context) {
		// Obtains from context
		final WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Without a WindowManager, the page width falls back to 320 pixels.
		if (null != wm) {
			Display display = wm.getDefaultDisplay();
			mScreenWidth = display.getWidth();
			mScreenHeight = ViewGroup.LayoutParams.FILL_PARENT;
		} else {
			// we'll give a default parameters
			mScreenWidth = DEFAULT_SCREEN_WIDTH;
			mScreenHeight = ViewGroup.LayoutParams.FILL_PARENT;
		}
	}

	private void init(Context context) {
		// updateWidth reads mContentView's layout params, set by ensureContentView, and
		// mScreenWidth, set by ensureParameters, so this order is required.
		ensureParameters(context);
		ensureContentView(context);
		updateWidth();

		mPageFirstShown = true;
	}

	private void updateWidth() {
		// The inner layout, not the scroller, is as wide as all pages, so the scroller keeps its
		// scroll range.
		ViewGroup.LayoutParams viewParams = mContentView.getLayoutParams();
		if (viewParams != null) {
			// For example, three pages of 320 pixels give a content layout 960 pixels wide.
			viewParams.width = mPageCount * mScreenWidth;
			mContentView.setLayoutParams(viewParams);

			mContentView.requestLayout();
		}
	}

	public void scrollToPrevPage() {
		// These bounds checks keep scrollToPage from throwing at the first or last page.
		if (mPageIndex > 0) {
			int prevPageIndex = mPageIndex - 1;
			scrollToPage(prevPageIndex);
		}
	}

	public void scrollToNextPage() {
		if (mPageIndex < mPageCount - 1) {
			int nextPageIndex = mPageIndex + 1;
			scrollToPage(nextPageIndex);
		}
	}

	static final String TAG = PageScrollView.class.getSimpleName();

	static final int MIN_ALPHA = 0;
	static final int MAX_ALPHA = 255;
	static final int ANIMATION_DURATION = 200;
	static final int ANIMATION_TIMEOUT = 20;

	static final int FADE_SPEED = 25;

	static final int MSG_ANIM_TIMEOUT = 1;

}
