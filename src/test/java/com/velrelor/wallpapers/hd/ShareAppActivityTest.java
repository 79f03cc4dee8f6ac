/*
 * Checks that ShareAppActivity, run through its whole start-up, sends a plain-text ACTION_SEND
 * whose subject and text come from the share strings plus the store link, and then finishes
 * itself.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home screen's Share shortcut: a plain-text share of the app's store link. */
public class ShareAppActivityTest extends AppTestCase {
	@Test
	public void sharesTheStoreLinkAndFinishes() {
		// setup() runs create, start and resume, so the share intent has already been started when
		// it returns; getNextStartedActivity takes it off the shadow's queue.
		final ShareAppActivity activity = Robolectric.buildActivity(ShareAppActivity.class).setup().get();

		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.btn_share_message_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
		final String text = String.valueOf(share.getCharSequenceExtra(Intent.EXTRA_TEXT));
		// Only the start and the end of the text are checked, so whatever stands between the
		// message and the link does not matter.
		assertTrue(text, text.startsWith(activity.getString(R.string.btn_share_message)));
		assertTrue(text, text.endsWith("https://market.android.com/details?id=com.velrelor.wallpapers.hd"));
		assertTrue(activity.isFinishing());
	}
}
