/*
 * An EditTextPreference that adds no behaviour of its own: each of the three constructors passes
 * its arguments straight to the matching superclass constructor, so it can be built in code or
 * inflated from preference XML.
 */
package com.velrelor.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Preference holding the account of a sharing service (the "share_" keys of the settings): an
 * edited text, shown as the summary by the settings screen.
 */
public class AccountPreference extends EditTextPreference {

	public AccountPreference(Context context) {
		super(context);
	}

	public AccountPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
