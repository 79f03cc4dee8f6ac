/*
 * Sends a plain-text share intent holding a subject line and a message that ends with the app's
 * store link, then finishes at once so this activity never shows a screen of its own.
 */
package com.velrelor.wallpapers.hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

public class ShareAppActivity extends Activity {
	private static final String MESSAGE_TYPE = "text/plain";
	private static final String MARKET_URL = "https://market.android.com/details?id=com.velrelor.wallpapers.hd";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.btn_share_message_title));
		// The message is built as HTML and turned into styled text by Html.fromHtml, so the link
		// is carried as a span showing the URL as its text.
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.btn_share_message) + " <a href='" + MARKET_URL + "'>" + MARKET_URL + "</a>"));
		shareIntent.setType(MESSAGE_TYPE);
		startActivity(shareIntent);
		finish();
	}
}
