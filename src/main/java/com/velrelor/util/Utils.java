/*
 * Rescales any Drawable to a fixed pixel size by drawing it into a new ARGB_8888 bitmap and
 * wrapping that bitmap as a BitmapDrawable.
 */
package com.velrelor.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class Utils {

	private Utils() {
	}

	/**
	 * Returns a copy of raw drawn at width x height pixels, as a BitmapDrawable of that size.
	 * The bounds of raw are restored afterwards, since drawables may be shared. A null raw gives
	 * null, and a size below one pixel gives raw itself.
	 */
	public static Drawable dumplateDrawable(Drawable raw, int width, int height) {
		if (raw == null) {
			return null;
		}
		if (width <= 0 || height <= 0) {
			return raw;
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final Rect oldBounds = new Rect(raw.getBounds());
		// A drawable draws within its current bounds, so they are set to the full target before
		// draw.
		raw.setBounds(0, 0, width, height);
		raw.draw(canvas);
		raw.setBounds(oldBounds);
		// No Context is passed in, so the system Resources are used; setBounds below gives the
		// result the requested size.
		final BitmapDrawable drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
		drawable.setBounds(0, 0, width, height);
		return drawable;
	}
}
