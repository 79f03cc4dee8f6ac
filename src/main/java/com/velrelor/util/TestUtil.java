/*
 * Logs, at error level under the "Time" tag, the milliseconds elapsed since a given start
 * timestamp.
 */
package com.velrelor.util;

import android.util.Log;

public class TestUtil {

    public static final String DEFAULT_TAG = "Time";

    public static final void logTime(String option, long start) {
        Log.e(DEFAULT_TAG, "option: " + option + "//start at: " + start
                + "//cost: " + (System.currentTimeMillis() - start));
    }

}
