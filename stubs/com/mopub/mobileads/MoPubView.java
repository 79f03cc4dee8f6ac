/*
 * Plain stand-in for the MoPub SDK's banner view: an empty view that shows nothing. There is no
 * ad network, so loadAd() never loads an ad; it tells the OnAdFailedListener (on the main thread)
 * that the load failed.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	public interface OnAdWillLoadListener {
		void OnAdWillLoad(MoPubView m, String url);
	}

	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView m);
	}

	public interface OnAdClickedListener {
		void OnAdClicked(MoPubView m);
	}

	public interface OnAdClosedListener {
		void OnAdClosed(MoPubView m);
	}

	public interface OnAdFailedListener {
		void OnAdFailed(MoPubView m);
	}

	public interface OnAdPresentedOverlayListener {
		void OnAdPresentedOverlay(MoPubView m);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private String mAdUnitId;
	private boolean mDestroyed;

	private OnAdWillLoadListener mOnAdWillLoadListener;
	/**
	 * These listeners, all but the failed one, are kept but never called, unlike the SDK, which
	 * calls them as an ad starts loading, loads, is clicked, closes or shows an overlay.
	 */
	private OnAdLoadedListener mOnAdLoadedListener;
	private OnAdClickedListener mOnAdClickedListener;
	private OnAdClosedListener mOnAdClosedListener;
	private OnAdFailedListener mOnAdFailedListener;
	private OnAdPresentedOverlayListener mOnAdPresentedOverlayListener;

	private final Runnable mFailLoad = new Runnable() {
		public void run() {
			if (!mDestroyed && mOnAdFailedListener != null) {
				mOnAdFailedListener.OnAdFailed(MoPubView.this);
			}
		}
	};

	public MoPubView(Context context) {
		this(context, null);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		// Kept but never read, whereas the SDK asks for ads of this unit id.
		mAdUnitId = adUnitId;
	}

	/**
	 * Starts a load, which fails: the failed listener set by then is told on the main thread.
	 */
	public void loadAd() {
		if (mDestroyed) {
			return;
		}
		mHandler.removeCallbacks(mFailLoad);
		mHandler.post(mFailLoad);
	}

	public void destroy() {
		mDestroyed = true;
		mHandler.removeCallbacks(mFailLoad);
		mOnAdWillLoadListener = null;
		mOnAdLoadedListener = null;
		mOnAdClickedListener = null;
		mOnAdClosedListener = null;
		mOnAdFailedListener = null;
		mOnAdPresentedOverlayListener = null;
		removeAllViews();
	}

	public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
		mOnAdWillLoadListener = listener;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		mOnAdLoadedListener = listener;
	}

	public void setOnAdClickedListener(OnAdClickedListener listener) {
		mOnAdClickedListener = listener;
	}

	public void setOnAdClosedListener(OnAdClosedListener listener) {
		mOnAdClosedListener = listener;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		mOnAdFailedListener = listener;
	}

	public void setOnAdPresentedOverlayListener(OnAdPresentedOverlayListener listener) {
		mOnAdPresentedOverlayListener = listener;
	}
}
