/*
 * Runs the app's settings screen: onCreate loads the XML preferences, builds the interval dialog,
 * attaches listeners, and adds one entry for each uninstallable plug-in that supplies a
 * preferences intent. It also listens to that plug-in list, so later changes add or remove entries
 * in the "plug-ins" category. Changes and clicks are routed by preference key: they schedule or
 * cancel the wallpaper switching service, show or hide its notification, update the content
 * filter, or save the current wallpaper on a background thread. The interval is stored in
 * milliseconds as a string in the "SHARE_PREF_NAME" file, while the on/off switch is read from the
 * preference manager's shared preferences. On each resume, Tapjoy points are fetched in the
 * background when a network is available.
 */
package com.velrelor.wallpapers.hd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.velrelor.plugin.PlugInManager;
import com.velrelor.plugin.PlugInProxy;
import com.velrelor.util.DroidHelper;
import com.velrelor.util.VelrelorUtil;
import com.velrelor.util.ObservableArrayList;
import com.velrelor.util.StorageHelper;
import com.velrelor.views.AccountPreference;
import com.velrelor.views.CustomDialog;
import com.velrelor.views.NumPicker;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, ObservableArrayList.ListListener<PlugInProxy>,
        Preference.OnPreferenceClickListener {

    private static final String KEY_AUTO_CHANGE_SOURCE = "auto_change_source";

    private static final String KEY_FILTER_SEXUAL = "filter_sexual";

    private static final String KEY_PLUG_INS = "plug-ins";

    private static final String KEY_PLUG_IN_MANAGEMENT = "plug-in-management";
    
    private static final String KEY_MANAGE_CACHE = "manage_cache";

    private static final String KEY_SAVE_CURRENT_WALLPAPER = "auto_change_save_current_wallpaper";

    /**
     * Format string for plug-in summaries; loaded once and shared by all instances.
     */
    private static String sVersionFormat;

    /**
     * Platform layout id found by name; it stays 0 until the lookup succeeds, and a zero value
     * makes onCreate look it up again.
     */
    private static int sPreferenceDialog;

    private static final String KEY_PLUG_IN_MGR = "plug-in-management";

    private Preference prefRemoveAds;

    public static final void show(Context context) {
        if (context == null) throw new IllegalArgumentException("context may not be null.");
        final Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        setupViews();
        
        // Must run before the click listener below, because clicking the frequency preference uses
        // the pickers this builds.
        initSetFrequencyDialog();
        
        Preference prefAutoChangeEnable = findPreference("auto_change_enable");
        prefAutoChangeEnable.setOnPreferenceChangeListener(this);
        
        Preference prefShowNotification = findPreference("auto_change_notification");
        prefShowNotification.setOnPreferenceChangeListener(this);

        Preference prefAutoChangeFrequeny = findPreference("auto_change_frequency");
        prefAutoChangeFrequeny.setOnPreferenceClickListener(this);

        // Both statics must be set before preparePlugInSettings, since appendPreference uses them
        // for each plug-in entry.
        if (sVersionFormat == null) sVersionFormat = getString(R.string.version_format);
        if (sPreferenceDialog == 0) sPreferenceDialog = getResources().getIdentifier("preference_dialog", "layout", "android");
        preparePlugInSettings();

        Preference preference;

        preference = findPreference(KEY_AUTO_CHANGE_SOURCE);
        preference.setWidgetLayoutResource(sPreferenceDialog);
        preference.setOnPreferenceClickListener(this);

        preference = findPreference(KEY_MANAGE_CACHE);
        preference.setWidgetLayoutResource(sPreferenceDialog);
        preference.setOnPreferenceClickListener(this);

        findPreference(KEY_FILTER_SEXUAL).setOnPreferenceChangeListener(this);
        findPreference(KEY_SAVE_CURRENT_WALLPAPER).setOnPreferenceClickListener(this);
    } 
    /**
     * Dialog and pickers are built once in onCreate and reused each time the frequency preference
     * is clicked.
     */
    private CustomDialog mSetFrequencyDialog;
    private NumPicker mHourNumPicker;
    private NumPicker mMinNumPicker;
    /**
     * Hours and minutes split out by formatMSS, then copied into the pickers when the dialog
     * opens.
     */
    private int mCurrentHour;
    private int mCurrentMinu;
    /**
     * builds the dialog for choosing the auto change interval
     */
    private void initSetFrequencyDialog() {
        long millis = getAutoChangeInterval();
        formatMSS(millis);
        View setFreDialogView = LayoutInflater.from(this).inflate(R.layout.set_frequency, null);
        mHourNumPicker = (NumPicker) setFreDialogView.findViewById(R.id.hour);
        mMinNumPicker = (NumPicker) setFreDialogView.findViewById(R.id.minute);
        
        mSetFrequencyDialog = new CustomDialog.Builder(this)
                .setIcon(R.drawable.ic_dialog_time)
                .setTitle(R.string.pref_frequence_dialog_title)
                .setView(setFreDialogView)
                .setLeftButton(getString(android.R.string.ok), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                boolean autoChangeEnabled = isAutoChangeEnabled();
                                // Example: 2 hours and 30 minutes gives 2*3,600,000 + 30*60,000 =
                                // 9,000,000 ms. The largest picker values, 23 h 59 min, give
                                // 86,340,000, which still fits in int arithmetic.
                                long autoChangeInterval = mHourNumPicker.getCurrent()
                                        * 60 * 60 * 1000 + mMinNumPicker.getCurrent() * 60 * 1000;
                                // The tracked value is in whole minutes, so 9,000,000 ms is sent
                                // as 150.
                                PattayaApplication.getTracker().trackEvent("Settings", "SetInterval", null, (int) (autoChangeInterval / (60L * 1000L)));
                                // A 0 h 0 min choice is rejected with a toast and the dialog stays
                                // open.
                                if (autoChangeInterval == 0L) {
                                    Toast.makeText(getBaseContext(), R.string.interval_error,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // Schedules the service with the new interval, or cancels it
                                    // when auto change is off.
                                    scheduleOrCancelAutoChange(autoChangeEnabled, autoChangeInterval);
                                    
                                    // Written to the same file and key that getAutoChangeInterval
                                    // reads, as a decimal string.
                                    SharedPreferences sp = getSharedPreferences(
                                            "SHARE_PREF_NAME",
                                            MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("auto_change_frequency", ""
                                            + autoChangeInterval);
                                    editor.commit();

                                    mSetFrequencyDialog.dismiss();
                                    scheduleOrCancelAutoChange(autoChangeEnabled, autoChangeInterval);
                                }

                            }
                        })
                .setRightButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSetFrequencyDialog.dismiss();
                            }
                        })
                .create();
        initNumPicker();
    }
    
    /**
     * The hour picker spans 0 to 23 and the minute picker 0 to 59, which limits the interval the
     * dialog can produce.
     */
    private void initNumPicker() {
        /**
         * hour picker
         */
        mHourNumPicker.setRange(0, 23);
        mHourNumPicker.setOnChangeListener(new NumPicker.OnChangedListener() {
            public void onChanged(NumPicker spinner, int oldVal, int newVal) {

            }
        });

        /**
         * minute picker
         */
        mMinNumPicker.setRange(0, 59);
        mMinNumPicker.setSpeed(100l);
        mMinNumPicker.setOnChangeListener(new NumPicker.OnChangedListener() {
            public void onChanged(NumPicker spinner, int oldVal, int newVal) {
            }
        });
    }
    
    /**
     * Turns milliseconds into hours and minutes, folds whole days into the hour count and drops
     * seconds. Example: 9,000,000 gives 0 days, 2 hours and 30 minutes; 90,000,000 gives 1 day,
     * (90,000,000 % 86,400,000) / 3,600,000 = 1 hour and 0 minutes, so mCurrentHour is 25.
     */
    public void formatMSS(long mss) {
        long days = mss / (1000 * 60 * 60 * 24);
        long hours = (mss % (1000 * 60 * 60 * 24) / (1000 * 60 * 60));
        long minutes = (mss % (1000 * 60 * 60) / (1000 * 60));
        mCurrentHour = (int) ((days * 24) + hours);
        mCurrentMinu =(int) minutes;
    }
    
    /**
     * The listener is registered even when the list is empty, so plug-ins added later still get
     * entries through onAdd and the other callbacks.
     */
    protected void preparePlugInSettings() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final ObservableArrayList<PlugInProxy> plugIns = PlugInManager.getInstance()
                .getUninstallablePlugIns();
        plugIns.addListener(this);
        if (plugIns.size() > 0) {
            final PreferenceCategory category = ensurePlugInCategoryPrefernces(preferenceScreen);
            preferenceScreen.addPreference(category);
            for (PlugInProxy plugIn : plugIns) {
                appendPreference(this, category, plugIn);
            }
        }
    }

    /**
     * A plug-in with no preferences intent gets no entry. Each entry's key is the plug-in key,
     * which is how the remove and change callbacks find it again.
     */
    private void appendPreference(Context context, PreferenceCategory category, PlugInProxy plug) {
        final Intent intent = plug.getPreferencesIntent();
        if (intent != null) {
            final Preference preference = new Preference(context);
            preference.setTitle(plug.getPlugInName());
            preference.setSummary(String.format(sVersionFormat, plug.getPlugInVersion()));
            preference.setKey(plug.getKey());
            preference.setIntent(intent);
            preference.setWidgetLayoutResource(sPreferenceDialog);
            category.addPreference(preference);
        }
    }

    /**
     * Returns the "plug-ins" category, creating it and attaching it to the screen if it is not
     * there yet. This lets the listener callbacks work even when no category existed at startup.
     */
    private PreferenceCategory ensurePlugInCategoryPrefernces(PreferenceScreen preferenceScreen) {
        PreferenceCategory category = (PreferenceCategory) findPreference(KEY_PLUG_INS);
        if (category == null) {
            category = new PreferenceCategory(this);
            category.setTitle(R.string.plug_in_settings);
            category.setKey(KEY_PLUG_INS);
            preferenceScreen.addPreference(category);
        }
        return category;
    }

    private void setupViews() {
        // A transparent cache colour hint keeps list rows from being drawn on a solid colour while
        // scrolling over the screen's background.
        getListView().setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Starts the points check in the background on every resume.
        new updatePointsOnline().execute(new Integer[0]);
        super.onResume();
    }
    
    /**
     * Always returns true, so the framework stores the new value after the matching side effect
     * has run.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        if ("auto_change_enable".equals(key)) {
            final boolean enabled = ((Boolean) newValue).booleanValue();
            final long interval = getAutoChangeInterval();
            PattayaApplication.getTracker().trackEvent("Settings", "Wallpaper Service", enabled ? "Enable" : "Disabled", 0);
            scheduleOrCancelAutoChange(enabled, interval);
        } else if ("auto_change_notification".equals(key)) {
            final boolean show = ((Boolean) newValue).booleanValue();
            PattayaApplication.getTracker().trackEvent("Settings", "Wallpaper Service Notification", show ? "Show" : "Hide", 0);
            showOrHideNotificationIcon(show);
        } else if ("auto_change_frequency".equals(key)) {
            final boolean autoChangeEnabled = isAutoChangeEnabled();
            // The value is parsed as milliseconds; text that is not a number makes Long.valueOf
            // throw NumberFormatException.
            final long interval = Long.valueOf(newValue.toString());
            PattayaApplication.getTracker().trackEvent("Settings", "Set Interval", null, (int) (interval / (60L * 1000L)));
            scheduleOrCancelAutoChange(autoChangeEnabled, interval);
        } else if (key.startsWith("share_")) {
            if (preference instanceof AccountPreference) {
                preference.setSummary((CharSequence) newValue);
            }
        } else if (key.equals(KEY_FILTER_SEXUAL)) {
            final boolean value = ((Boolean) newValue).booleanValue();
            PattayaApplication.getTracker().trackEvent("Settings", "Family Filter", value ? "Enable" : "Disable", 0);
            // Passes the family-filter flag to the application so it can filter content.
            PattayaApplication.updateContentFilter(value);
        }
        return true;
    }

    /**
     * Returning false lets the framework go on with its default click handling, such as starting
     * an intent set on the preference.
     */
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (KEY_PLUG_IN_MANAGEMENT.equals(key)) {
            PattayaApplication.getTracker().trackEvent("Settings", "Manage Add-ons", null, 0);
        } else if (KEY_SAVE_CURRENT_WALLPAPER.equals(key)) {
            Toast.makeText(getApplicationContext(),
                    "Saving wallpaper, please wait...", Toast.LENGTH_SHORT).show();
            // Returns before the shared return below; the save runs on SaveWallpaperTask's
            // background thread.
            new SaveWallpaperTask().execute();
            return false;
        } else if (KEY_MANAGE_CACHE.equals(key)) {
            PattayaApplication.getTracker().trackEvent("Settings", "Manage Cache", null, 0);
        } else if ("auto_change_frequency".equals(key)) {
                  // The stored interval is reloaded on every open, so the pickers show the saved
                  // value and not choices left over from a cancelled dialog.
                  final long millis = getAutoChangeInterval();
                  formatMSS(millis);
                  mHourNumPicker.setCurrent(mCurrentHour);
                  mMinNumPicker.setCurrent(mCurrentMinu);
                  mSetFrequencyDialog.show();
        }
        return false;
    }

    private void showRemoveAdsDialog() {
        Intent intent = new Intent();
        intent.setClass(this, RemoveAdsActivity.class);
        startActivity(intent);
    }
    /**
     * Saves the current wallpaper off the main thread, then reports the result on the main thread.
     */
    class SaveWallpaperTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return saveWallpaper();
        }
        @Override
        protected void onPostExecute(String result) {
            // A null result means the wallpaper directory could not be created or the file could
            // not be written.
            if (result == null) {
                Toast.makeText(getBaseContext(), "Saving failed", Toast.LENGTH_SHORT).show();
            } else {
                // Asks the media scanner to index the new file through its file URI so it shows up
                // in media apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result)));
                VelrelorUtil.showSaveWallpaperNotification(SettingsActivity.this, result, true);
            }
            super.onPostExecute(result);
        }
        
    }
    /**
     * Returns the path of the written JPEG, or null when the directory check or the write fails.
     */
    private String saveWallpaper() {

        String targetPath = null;
        if (checkSavedWallpaperDir()) {
            // The file name is the current time in milliseconds, e.g. <external
            // storage>/Velrelor/Wallpapers/<millis>.jpg.
            targetPath = StorageHelper.getExternalStorageDirectory() + File.separator + "Velrelor"
                    + File.separator + "Wallpapers" + File.separator + System.currentTimeMillis()
                    + ".jpg";

            Bitmap bitmap = ((BitmapDrawable) getWallpaper()).getBitmap();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(targetPath);

                // The bitmap is written as JPEG at quality 90.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while writing, or while closing below, clears the path so the caller
                // reports that saving failed.
                targetPath = null;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        targetPath = null;
                    }
                }
            }
        }
        return targetPath;
    }

    private boolean checkSavedWallpaperDir() {
        // must be the directory saveWallpaper() writes into
        File dir = new File(StorageHelper.getExternalStorageDirectory() + File.separator
                + "Velrelor" + File.separator + "Wallpapers");
        
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        // The result is false only when the path cannot be created as a directory.
        if (dir.mkdirs() || dir.isDirectory()) {
            return true;
        }
        return false;
    }

    private void showOrHideNotificationIcon(boolean show) {
        if (show) PattayaWallpaperSwitchingService.showNotification(getApplicationContext(), false);
        else PattayaWallpaperSwitchingService.cancelNotification(getApplicationContext());
    }
    /**
     * The stored value is a string, so it is parsed here; when the key is missing, the
     * application's default interval string is parsed instead.
     */
    private long getAutoChangeInterval() {
        final SharedPreferences sp = getSharedPreferences("SHARE_PREF_NAME", MODE_PRIVATE);
        return Long
                .valueOf(sp.getString("auto_change_frequency",
                        PattayaApplication.DEFAULT_AUTO_CHANGE_INTERVAL_VALUE));
    }

    /**
     * Read from the preference manager's shared preferences, where the auto_change_enable switch
     * stores its value, not from the file that holds the interval.
     */
    private boolean isAutoChangeEnabled() {
        return getPreferenceManager().getSharedPreferences()
                .getBoolean("auto_change_enable", false);
    }
    /**
     * True schedules the switching service with the given interval; false cancels it.
     */
    private void scheduleOrCancelAutoChange(boolean autoChangeEnabled, final long interval) {
        if (autoChangeEnabled) {
            PattayaWallpaperSwitchingService.schedule(getApplicationContext(), interval);
        } else {
            PattayaWallpaperSwitchingService.cancel(getApplicationContext());
        }
    }
    /**
     * Removes the old item's entry by key and appends the new one at the end of the category, not
     * at the given index.
     */
    public void onChange(Collection<PlugInProxy> list, int index, PlugInProxy newItem,
            PlugInProxy oldItem) {
        final PreferenceCategory category = ensurePlugInCategoryPrefernces(getPreferenceScreen());
        Preference oldPrefs = category.findPreference(oldItem.getKey());
        if (oldPrefs != null) {
            category.removePreference(oldPrefs);
        }
        appendPreference(this, category, newItem);
    }
    public void onInsert(Collection<PlugInProxy> list, int index, PlugInProxy newItem) {
        final PreferenceCategory category = ensurePlugInCategoryPrefernces(getPreferenceScreen());
        appendPreference(this, category, newItem);
    }
    public void onInsertAll(Collection<PlugInProxy> list, int index,
            Collection<? extends PlugInProxy> newItems) {
        final PreferenceCategory category = ensurePlugInCategoryPrefernces(getPreferenceScreen());
        for (PlugInProxy newItem : newItems) {
            appendPreference(this, category, newItem);
        }
    }
    public void onAdd(Collection<PlugInProxy> list, PlugInProxy item) {
        final PreferenceCategory category = ensurePlugInCategoryPrefernces(getPreferenceScreen());
        appendPreference(this, category, item);
    }
    public void onAddAll(Collection<PlugInProxy> list, Collection<? extends PlugInProxy> items) {
        final PreferenceCategory category = ensurePlugInCategoryPrefernces(getPreferenceScreen());
        for (PlugInProxy newItem : items) {
            appendPreference(this, category, newItem);
        }
    }
    /**
     * Removes every entry but leaves the empty category on the screen.
     */
    public void onClear() {
        final PreferenceCategory category = ensurePlugInCategoryPrefernces(getPreferenceScreen());
        category.removeAll();
    }
    public void onRemove(Collection<PlugInProxy> list, PlugInProxy item) {
        final PreferenceCategory category = ensurePlugInCategoryPrefernces(getPreferenceScreen());
        final Preference oldPrefs = category.findPreference(item.getKey());
        if (oldPrefs != null) {
            category.removePreference(oldPrefs);
        }
    }
    /**
     * The removed items are typed Collection<?>, so anything that is not a PlugInProxy is skipped.
     */
    public void onRemoveAll(Collection<PlugInProxy> list, Collection<?> items) {
        final PreferenceCategory category = ensurePlugInCategoryPrefernces(getPreferenceScreen());
        for (Object o : items) {
            if (o instanceof PlugInProxy) {
                final PlugInProxy p = (PlugInProxy) o;
                final Preference oldPrefs = category.findPreference(p.getKey());
                if (oldPrefs != null) {
                    category.removePreference(oldPrefs);
                }
            }
        }
    }

    /**
     * msg.what is used as the coin count: 0 shows nothing, and any other value is shown in a
     * congratulation toast.
     */
    Handler mHandler1 = new Handler()
    {
      @Override  
      public void handleMessage(Message msg) 
      {
        switch(msg.what)
        {
          case 0:
            break;
          default:
            Toast.makeText(SettingsActivity.this, String.format("Congratulations, you’ve  got %d coins!", msg.what), Toast.LENGTH_LONG).show();
            
            break;
        }
        
      }
    };
    
    /**
     * Asks Tapjoy for the current point balance and, when it is positive, asks to spend all of it.
     * Both failure callbacks are ignored.
     */
    private void updatePoints(){
        TapjoyConnect tapjoyConnect =  TapjoyConnect.getTapjoyConnectInstance(); 
        tapjoyConnect.getTapPoints(new TapjoyNotifier() {
          public void getUpdatePoints(String arg0, int arg1) {
                if (arg1 > 0 )
                    spendPoints(arg1);
          }
          public void getUpdatePointsFailed(String arg0) {
          }
        });
      }
      
    private void spendPoints(int point)
      {
        TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(point, new TapjoySpendPointsNotifier() {
          public void getSpendPointsResponse(String arg0, int arg1) {
          }
          public void getSpendPointsResponseFailed(String arg0) {
          }
        });
      }
  /**
   * Asks Tapjoy to award 10 points and ignores both the success and failure responses.
   */
  private void awardPoints()
  {
    TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(10, new TapjoyAwardPointsNotifier() {
      public void getAwardPointsResponse(String arg0, int arg1) {

        
      }
      public void getAwardPointsResponseFailed(String arg0) {
      }
    });
    
    
  }
  /**
   * Checks the network off the main thread and, if it is up, starts the Tapjoy balance request.
   * The result is always true and is not used.
   */
  private class updatePointsOnline extends AsyncTask<Integer, String, Boolean> {

      @Override
      protected void onPreExecute() {
          super.onPreExecute();

      }

      @Override
      protected Boolean doInBackground(Integer... arg0) {
            if (DroidHelper.isNetworkAvailable(SettingsActivity.this)) {
                  updatePoints();
            }
          return true;
      }

      @Override
      protected void onPostExecute(Boolean result) {

          super.onPostExecute(result);
      }
  }
}
