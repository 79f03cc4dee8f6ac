/*
 * Declares a broadcast receiver whose onReceive returns immediately and ignores every intent.
 */
package com.velrelor.recommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EasyBatteryRecommendReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
