/*
 * Drives SubscriptionActivity through its layout. A valid address shows a progress dialog; once
 * the main looper runs, the result is toasted, the activity finishes, and the address and product
 * key are kept in shared preferences and filled in again on the next start. An invalid address is
 * refused with no dialog. The policy text holds one link, the newsletter label opens a web page,
 * and cancel finishes without subscribing. The subscription manager here reports completion by
 * posting to the main looper, so each test idles it before checking results.
 */
package com.velrelor.wallpapers.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.mobosquare.sdk.subscription.SubscriptionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The newsletter screen, opened from its home shortcut, with the newsletter SDK stand-in. */
public class SubscriptionActivityTest extends AppTestCase {
	/**
	 * Builds a fresh activity through create, start and resume; the first test calls it twice to
	 * see what a second start reads back.
	 */
	private static SubscriptionActivity start() {
		return Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
	}

	private static EditText email(SubscriptionActivity activity) {
		return (EditText) activity.findViewById(R.id.newsletter_email);
	}

	@Test
	public void aValidAddressSubscribesAndIsShownNextTime() {
		final SubscriptionActivity activity = start();
		email(activity).setText("reader@mail.example");
		activity.findViewById(R.id.button_subscription_done).performClick();

		// The dialog is read before the looper is idled: the completion call is still queued, so
		// the wait dialog must be showing.
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		assertTrue(wait.isShowing());
		assertEquals(activity.getString(R.string.dialog_subscription_loading),
				String.valueOf(shadowOf((ProgressDialog) wait).getMessage()));

		// Runs the posted onSubscribeComplete(true); only after this are the dialog dismissed, the
		// success toast shown and the activity finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wait.isShowing());
		assertEquals(activity.getString(R.string.toast_subscription_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// The product key comes from the activity's manifest meta-data.
		assertEquals("velrelor-wallpapers-hd", activity.getSharedPreferences("mobosquare_subscription",
				Context.MODE_PRIVATE).getString("product_key", null));

		// A second activity on the same application reads the stored address back into the e-mail
		// field.
		assertEquals("reader@mail.example", email(start()).getText().toString());
	}

	@Test
	public void anInvalidAddressIsRefused() {
		final SubscriptionActivity activity = start();
		// "reader@mail" has no dot and two-letter-or-longer ending after the host, so the address
		// pattern does not match it.
		email(activity).setText("reader@mail");
		activity.findViewById(R.id.button_subscription_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.toast_subscription_illegal_email), ShadowToast.getTextOfLatestToast());
		// Robolectric clears its latest-dialog record between tests, so null means no dialog at
		// all was shown for the refused address.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(activity.isFinishing());
		assertNull(SubscriptionManager.getInstance(activity).getSubscribedEmail());
	}

	@Test
	public void cancelClosesThePolicyIsALinkAndMoboSquareOpensItsPage() {
		final SubscriptionActivity activity = start();

		final TextView policy = (TextView) activity.findViewById(R.id.text_subscription_privacy_policy);
		final Spanned text = (Spanned) policy.getText();
		// Exactly one URLSpan is expected, and it must cover the words "privacy policy" within the
		// text.
		final URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("http://services.wallpaper-app.example/static/v3/user/templates/PrivatePolicy.htm", links[0].getURL());
		assertEquals("privacy policy",
				text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		// Without LinkMovementMethod the span would not react to taps.
		assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);

		// Clicking the newsletter label starts an ACTION_VIEW of a web page and leaves this screen
		// open.
		activity.findViewById(R.id.text_subscription_mobosquare).performClick();
		final Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.mobosquare.com/developer/features/newsletter", page.getDataString());
		assertFalse(activity.isFinishing());

		// Cancel finishes the screen, and no address is stored under the subscription preferences.
		activity.findViewById(R.id.button_subscription_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertNull(SubscriptionManager.getInstance(activity).getSubscribedEmail());
	}
}
