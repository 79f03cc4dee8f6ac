/*
 * License plug-in for this app's package: it supplies the large icon by looking up the "icon_128"
 * drawable by name, and opens the package's LicenseActivity. It reports "disable_ads" as its
 * license key. Package name, resources and activity start come from the AbstractLicensePlugIn
 * base.
 */
package com.velrelor.wallpapers.hd;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velrelor.plugin.AbstractLicensePlugIn;

public class VelrelorLicense extends AbstractLicensePlugIn {
    private static final String LICENSE_ACTIVITY_NAME = ".LicenseActivity";
    private static final String KEY = "disable_ads";

    public VelrelorLicense(Context context) {
        super(context);
    }

    @Override
    public Drawable getPlugInLargeIcon() {
        Resources res = getResources();
        // getIdentifier returns 0 when no drawable of that name exists, and getDrawable then
        // throws Resources.NotFoundException.
        int resId = res.getIdentifier("icon_128", "drawable", getPackageName());

        return res.getDrawable(resId);
    }

    @Override
    public void openLicenseActivity() {
        Intent intent = new Intent();
        String className = getPackageName() + LICENSE_ACTIVITY_NAME;

        intent.setClassName(getPackageName(), className);
        
        // NEW_TASK lets this start work from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        startActivity(intent);
    }

    @Override
    public String getLicenseKey() {
        return KEY;
    }

}
