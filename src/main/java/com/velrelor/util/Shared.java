/*
 * Keeps process-wide static state that activities and helpers read and write: the application
 * context set by init, the live HomeActivity, the current category and its name, the last
 * listing's results and the item chosen for reporting. None of it is synchronized. It also offers
 * helpers built on that context (network check, toast), angle conversion, and random test data
 * drawn from the shared RAND.
 */
package com.velrelor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.utils.NetworkUtil;
import com.velrelor.wallpapers.hd.HomeActivity;
import com.velrelor.wallpapers.struct.MediaItem;

import java.util.List;
import java.util.Random;

/**
 * Global state of the app (the application context, the current home activity, the category and
 * results of the latest online listing, the item being reported) and small shared helpers.
 */
public final class Shared {

	/**
	 * Created with no fixed seed, so the test data differs between runs.
	 */
	public static final Random RAND = new Random();

	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";

	/** Size in dp of the icons nextIcon makes. */
	private static final int ICON_SIZE = 48;

	private static Context sContext;
	private static HomeActivity sHomeActivity;

	private static int sCategory;
	private static String sCategoryName;
	private static List<?> sResults;
	private static MediaItem sSelectedMediaItem;

	private Shared() {
	}

	/**
	 * Called by PattayaApplication.onCreate; the application context is what checkNetworkState
	 * and showToast use.
	 */
	public static void init(Context context) {
		if (context != null) {
			final Context app = context.getApplicationContext();
			// The application context lives as long as the process, so a static reference to it
			// holds no activity; the given context is kept only if it has none. A null argument
			// leaves the earlier context.
			sContext = app != null ? app : context;
		}
	}

	public static Context getContext() {
		return sContext;
	}

	public static HomeActivity getHomeActivity() {
		return sHomeActivity;
	}

	/**
	 * HomeActivity calls this with itself when created and with null when destroyed.
	 */
	public static void setHomeActivity(HomeActivity homeActivity) {
		sHomeActivity = homeActivity;
	}

	/**
	 * @return true if a network is connected (see NetworkUtil.isNetworkAvailable).
	 */
	public static boolean checkNetworkState() {
		// sContext is null until init has run.
		return NetworkUtil.isNetworkAvailable(sContext);
	}

	/**
	 * Shows a short toast with the application context: at once when called on the main thread,
	 * otherwise posted to it.
	 */
	public static void showToast(final int resId) {
		// Read once into a local so the Runnable uses the same context even if init runs again.
		final Context context = sContext;
		if (context == null) {
			return;
		}
		final Runnable show = new Runnable() {
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		};
		// On the main thread the toast shows at once; from any other thread it is posted to the
		// main looper and shows later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static void setCategory(int category) {
		sCategory = category;
	}

	public static int getCategory() {
		return sCategory;
	}

	public static void setCategoryName(String categoryName) {
		sCategoryName = categoryName;
	}

	public static String getCategoryName() {
		return sCategoryName;
	}

	/**
	 * Forgets the results of the previous listing; done before each fetch.
	 */
	public static void resetResults() {
		// After this, getResults returns null until setResults runs.
		sResults = null;
	}

	/**
	 * Keeps the results (wallpapers or albums) of the latest listing; null if it failed.
	 */
	public static void setResults(List<?> results) {
		sResults = results;
	}

	public static List<?> getResults() {
		return sResults;
	}

	/**
	 * The item the report dialog is about.
	 */
	public static void setSelectedMediaItem(MediaItem item) {
		sSelectedMediaItem = item;
	}

	public static MediaItem getSelectedMediaItem() {
		return sSelectedMediaItem;
	}

	/**
	 * Upper-cases the first letter, e.g. "recent" gives "Recent".
	 */
	public static String capitaliaze(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * @return degrees brought into [0, 360), e.g. -90 gives 270 and 450 gives 90.
	 */
	public static float normalizePositive(float degrees) {
		// Java's % keeps the sign of the dividend, so -90 % 360 is -90 and needs the added 360.
		float result = degrees % 360f;
		if (result < 0f) {
			result += 360f;
		}
		// A tiny negative such as -0.000001 becomes exactly 360 after adding 360 in float, so it
		// is folded to 0.
		if (result >= 360f) {
			result = 0f;
		}
		return result;
	}

	/**
	 * @return the ExifInterface.ORIENTATION_* value for a rotation, rounded to the nearest
	 * quarter turn.
	 */
	public static int degreesToExifOrientation(float degrees) {
		// The % 4 maps a full turn back to normal, e.g. 350 degrees rounds to quarter 4, which
		// gives 0.
		final int quarter = Math.round(normalizePositive(degrees) / 90f) % 4;
		switch (quarter) {
		case 1:
			return ExifInterface.ORIENTATION_ROTATE_90;
		case 2:
			return ExifInterface.ORIENTATION_ROTATE_180;
		case 3:
			return ExifInterface.ORIENTATION_ROTATE_270;
		default:
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/*
	 * Random test data, used by the add-on list's test mode.
	 */

	/**
	 * @return 1 to maxLength random lower-case letters.
	 */
	public static String nextStringWithMaxLength(int maxLength) {
		// nextInt(n) gives 0..n-1, so the length is 1..maxLength; Math.max keeps the bound at
		// least 1 since nextInt(0) throws, so maxLength 0 or less yields one letter.
		final int length = 1 + RAND.nextInt(Math.max(1, maxLength));
		final StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(LETTERS.charAt(RAND.nextInt(LETTERS.length())));
		}
		return builder.toString();
	}

	/**
	 * @return a random package name such as "com.abcd.efg".
	 */
	public static String nextPackageName() {
		// Each segment holds 1 to 8 letters.
		return "com." + nextStringWithMaxLength(8) + "." + nextStringWithMaxLength(8);
	}

	/**
	 * @return a 48dp square icon of one random colour.
	 */
	public static Drawable nextIcon(Context context) {
		final float density = context.getResources().getDisplayMetrics().density;
		// E.g. density 2 gives a 96-pixel square; Math.max avoids a zero size, which
		// Bitmap.createBitmap rejects.
		final int size = Math.max(1, (int) (ICON_SIZE * density));
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(RAND.nextInt(256), RAND.nextInt(256), RAND.nextInt(256)));
		new Canvas(bitmap).drawRect(0, 0, size, size, paint);
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
