/*
 * A plug-in that launches an activity from one Intent, with its title and icons read from
 * resources when constructed. The request code picks the launch path. A negative code (the
 * default, -1) uses startActivity with FLAG_ACTIVITY_NEW_TASK set. A code of zero or more needs
 * startActivityForResult with a caller Activity, and the flag is cleared. When an analytics
 * category and action are both set, an event is tracked before each launch.
 */
package com.velrelor.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.velrelor.wallpapers.hd.PattayaApplication;

public final class ActivityPlugIn extends AbstractPlugIn {
	private final String mTitle;
	private final Intent mIntent;
	private int mRequestCode;
	private Drawable mIcon;
	private Drawable mLargeIcon;
	
	private boolean mGAEnabled;
	private String mGACategory;
	private String mGAAction;
	private String mGALabel;
	private int mGAValue;
	
	protected ActivityPlugIn(Context context, Intent intent, int titleId, int smallIconId, int largeIconId) {
		super(context);
		mRequestCode = -1;
		// The caller's intent is changed in place and kept, not copied.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent = intent;
		mTitle = getString(titleId);
		if (smallIconId != 0) mIcon = getResources().getDrawable(smallIconId);
		// When both ids are the same, the large icon stays null.
		if (largeIconId != 0 && largeIconId != smallIconId) mLargeIcon = getResources().getDrawable(largeIconId);
	}
	
	protected ActivityPlugIn(Context context, Intent intent, int titleId, int iconId) {
		this(context, intent, titleId, iconId, 0);
	}
	
	@Override
	public String getPlugInName() {
		return mTitle;
	}
	
	@Override
	public Intent getPreferencesIntent() {
		return null;
	}
	
	@Override
	public Drawable getPlugInIcon() {
		return mIcon;
	}
	
	public void startActivity() {
		// Each launch method refuses the other path's request codes, so a caller must match
		// setRequestCode.
		if (mRequestCode >= 0) {
			throw new IllegalStateException("You must use startActivityForResult if the request code sis >= 0.");
		}
		
		trackGAEvent();
		startActivity(mIntent);
	}
	
	private void trackGAEvent() {
		if (mGAEnabled) {
			PattayaApplication.getTracker().trackEvent(
				mGACategory, 
				mGAAction, 
				mGALabel, 
				mGAValue);
		}
	}
	
	public void startActivityForResult(Activity activity) {
		if (activity == null) throw new IllegalArgumentException("activity may not be null.");
		if (mRequestCode < 0) {
			throw new IllegalStateException("You must use startActivity if the request code sis >= 0.");
		}
		
		trackGAEvent();
		activity.startActivityForResult(mIntent, mRequestCode);
	}
	
	public Intent getIntent() {
		return mIntent;
	}
	
	@Override
	public Drawable getPlugInLargeIcon() {
		return mLargeIcon;
	}
	
	public int getRequestCode() {
		return mRequestCode;
	}
	
	public void setRequestCode(int value) {
		final Intent intent = mIntent;
		if (value >= 0) {
			// A result is not delivered back to an activity started in a new task, so a
			// non-negative code drops the flag. A negative code puts it back.
			intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		mRequestCode = value;
	}
	
	public void setGAParameter(String category, String action, String label, int value) {
		mGACategory = category;
		mGAAction = action;
		mGALabel = label;
		mGAValue = value;
		
		// Tracking is on only when category and action are both non-empty; label may be null and
		// value defaults to 0.
		mGAEnabled = !TextUtils.isEmpty(category) && !TextUtils.isEmpty(action);
	}
	
	public void setGAParameter(String category, String action, String label) {
		setGAParameter(category, action, label, 0);
	}
	
	public void setGAParameter(String category, String action) {
		setGAParameter(category, action, null, 0);
	}
}
